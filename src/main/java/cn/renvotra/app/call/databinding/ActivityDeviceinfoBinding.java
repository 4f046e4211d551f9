/*
 * Abstract binding for the device info layout. It holds navIco, the one view with an id, and the
 * bindable view model, and offers static inflate and bind factories that the implementation class
 * backs. Overloads without a component use DataBindingUtil's default component. Every route ends
 * in inflateInternal or bind with R.layout.activity_deviceinfo, which the mapper turns into
 * ActivityDeviceinfoBindingImpl.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.deviceinfo.DeviceInfoViewModel;

/**
 * Binding for R.layout.activity_deviceinfo, bound to a DeviceInfoViewModel.
 */
public abstract class ActivityDeviceinfoBinding extends ViewDataBinding {

    @NonNull
    public final ImageView navIco;
    @Bindable
    protected DeviceInfoViewModel mViewModel;

    protected ActivityDeviceinfoBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView navIco) {
        super(_bindingComponent, _root, _localFieldCount);
        this.navIco = navIco;
    }

    /**
     * The subclass stores the value and also flags the rebind, so a plain field write would not
     * update the views.
     */
    public abstract void setViewModel(@Nullable DeviceInfoViewModel viewModel);

    @Nullable
    public DeviceInfoViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityDeviceinfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityDeviceinfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityDeviceinfoBinding>inflateInternal(inflater, R.layout.activity_deviceinfo, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityDeviceinfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityDeviceinfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With root null and attachToRoot false, the view is not attached, and no parent layout
        // params are applied.
        return ViewDataBinding.<ActivityDeviceinfoBinding>inflateInternal(inflater, R.layout.activity_deviceinfo, null, false, component);
    }

    public static ActivityDeviceinfoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityDeviceinfoBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the view's layout being activity_deviceinfo. The mapper throws when
        // the root tag names a different layout of its own.
        return (ActivityDeviceinfoBinding)bind(component, view, R.layout.activity_deviceinfo);
    }
}
