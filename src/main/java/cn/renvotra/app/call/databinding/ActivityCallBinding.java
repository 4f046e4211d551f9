/*
 * Base binding for the call screen layout. It pairs a DeviceViewModel with four views: a loading
 * LinearLayout, the playerContainer FrameLayout, a screenshotImg CardView and a tips TextView. The
 * static inflate and bind methods build the concrete binding for R.layout.activity_call.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.device.DeviceViewModel;

public abstract class ActivityCallBinding extends ViewDataBinding {

    /**
     * These view references are public and final so that the screen can show, hide or fill them
     * itself; this class binds none of them to the view model.
     */
    @NonNull
    public final LinearLayout loading;
    @NonNull
    public final FrameLayout playerContainer;
    @NonNull
    public final CardView screenshotImg;
    @NonNull
    public final TextView tips;
    @Bindable
    protected DeviceViewModel mViewModel;

    /**
     * The subclass passes all four views already found in the layout, plus the count of
     * observables it tracks.
     */
    protected ActivityCallBinding(Object _bindingComponent, View _root, int _localFieldCount
        , LinearLayout loading, FrameLayout playerContainer, CardView screenshotImg
        , TextView tips) {
        super(_bindingComponent, _root, _localFieldCount);
        this.loading = loading;
        this.playerContainer = playerContainer;
        this.screenshotImg = screenshotImg;
        this.tips = tips;
    }

    /**
     * Left abstract so that the implementation can record the change and schedule a rebind when it
     * stores the model.
     */
    public abstract void setViewModel(@Nullable DeviceViewModel viewModel);

    @Nullable
    public DeviceViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * Each overload without a component argument substitutes DataBindingUtil's default component
     * and forwards to a deprecated overload, which inflates activity_call through inflateInternal.
     */
    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityCallBinding>inflateInternal(inflater, R.layout.activity_call, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * This form passes a null parent and false, so the inflated root stays detached until the
     * caller places it, for example as the activity's content view.
     */
    @Deprecated
    @NonNull
    public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivityCallBinding>inflateInternal(inflater, R.layout.activity_call, null, false, component);
    }

    public static ActivityCallBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * bind casts to ActivityCallBinding, so the view must come from activity_call.
     */
    @Deprecated
    public static ActivityCallBinding bind(@NonNull View view, @Nullable Object component) {
        return (ActivityCallBinding)bind(component, view, R.layout.activity_call);
    }
}
