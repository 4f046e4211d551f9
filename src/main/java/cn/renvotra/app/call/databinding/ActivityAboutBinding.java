/*
 * Base binding for the about screen layout. It holds the navIco view and the bound AboutViewModel,
 * and its static inflate and bind methods create a concrete binding for R.layout.activity_about,
 * which the implementation class fills and keeps in sync with the view model.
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
import cn.renvotra.app.call.ui.about.AboutViewModel;

public abstract class ActivityAboutBinding extends ViewDataBinding {

    @NonNull
    public final ImageView navIco;
    @Bindable
    protected AboutViewModel mViewModel;

    /**
     * The subclass passes _localFieldCount as the number of observable slots it tracks, and
     * supplies navIco already looked up from the layout.
     */
    protected ActivityAboutBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView navIco) {
        super(_bindingComponent, _root, _localFieldCount);
        this.navIco = navIco;
    }

    /**
     * Abstract so that the implementation can mark its dirty flags and request a rebind when it
     * stores the model.
     */
    public abstract void setViewModel(@Nullable AboutViewModel viewModel);

    @Nullable
    public AboutViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Each non-deprecated overload forwards to a deprecated one with DataBindingUtil's default
     * component, so all creation goes through inflateInternal or bind with the activity_about
     * layout id.
     */
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityAboutBinding>inflateInternal(inflater, R.layout.activity_about, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivityAboutBinding>inflateInternal(inflater, R.layout.activity_about, null, false, component);
    }

    /**
     * bind casts its result, so it expects a view inflated from activity_about.
     */
    public static ActivityAboutBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityAboutBinding bind(@NonNull View view, @Nullable Object component) {
        return (ActivityAboutBinding)bind(component, view, R.layout.activity_about);
    }
}
