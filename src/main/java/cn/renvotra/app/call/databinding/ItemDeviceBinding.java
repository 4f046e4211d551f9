/*
 * Binds the item_device layout to a DeviceItemViewModel and exposes its title TextView. Every
 * inflate overload ends in ViewDataBinding.inflateInternal with R.layout.item_device. The shorter
 * overloads fill in DataBindingUtil's default component, and the ones without a parent pass no
 * root and no attachment. bind wraps a view already inflated from that layout, and the model is
 * read back from mViewModel.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.main.DeviceItemViewModel;

/**
 * Binding for R.layout.item_device, one device of the home list, bound to a DeviceItemViewModel.
 */
public abstract class ItemDeviceBinding extends ViewDataBinding {

    @NonNull
    public final TextView tvTitle;
    @Bindable
    protected DeviceItemViewModel mViewModel;

    protected ItemDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView tvTitle) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tvTitle = tvTitle;
    }

    public abstract void setViewModel(@Nullable DeviceItemViewModel viewModel);

    @Nullable
    public DeviceItemViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * When a root is given but attachToRoot is false, the parent only supplies the new view's
     * layout parameters and the view is not added to it.
     */
    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemDeviceBinding>inflateInternal(inflater, R.layout.item_device, root, attachToRoot, component);
    }

    /**
     * Inflates with no parent, so the item's root layout parameters are not resolved against a
     * container.
     */
    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemDeviceBinding>inflateInternal(inflater, R.layout.item_device, null, false, component);
    }

    /**
     * The view must be the root of an item_device layout; the result is cast to this type.
     */
    public static ItemDeviceBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemDeviceBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemDeviceBinding)bind(component, view, R.layout.item_device);
    }
}
