/*
 * Declares the login screen's binding. It exposes a codeInput view field, a bindable view model
 * slot, and static factories that either inflate R.layout.activity_login or attach to a view that
 * is already inflated. Every inflate and bind overload ends in ViewDataBinding.inflateInternal or
 * bind with that layout id, and uses DataBindingUtil's default component when none is passed. The
 * caller then hands over a LoginViewModel through setViewModel, which a subclass implements.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.login.LoginViewModel;

/**
 * Binding for R.layout.activity_login, bound to a LoginViewModel; codeInput is the code field the
 * screen focuses once the phone number is complete.
 */
public abstract class ActivityLoginBinding extends ViewDataBinding {

    @NonNull
    public final EditText codeInput;
    @Bindable
    protected LoginViewModel mViewModel;

    /**
     * The subclass resolves codeInput from its own view map and passes it in here.
     * _localFieldCount is the number of observable slots that subclass may register with
     * updateRegistration.
     */
    protected ActivityLoginBinding(Object _bindingComponent, View _root, int _localFieldCount
        , EditText codeInput) {
        super(_bindingComponent, _root, _localFieldCount);
        this.codeInput = codeInput;
    }

    public abstract void setViewModel(@Nullable LoginViewModel viewModel);

    @Nullable
    public LoginViewModel getViewModel() {
        // Returns the last value given to setViewModel, or null if none has been set yet.
        return mViewModel;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses DataBindingUtil's default component, so callers never deal with one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and without attaching, as the next overload shows.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent and attachToRoot false, the inflated root is not added to any view
        // group.
        return ViewDataBinding.<ActivityLoginBinding>inflateInternal(inflater, R.layout.activity_login, null, false, component);
    }

    public static ActivityLoginBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityLoginBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of an activity_login layout for this cast to hold.
        return (ActivityLoginBinding)bind(component, view, R.layout.activity_login);
    }
}
