/*
 * Declares the account row binding. It holds no view fields of its own, only the bindable
 * AccountItemViewModel slot, and leaves setViewModel to a subclass. Every inflate and bind
 * overload resolves R.layout.item_account through ViewDataBinding and takes DataBindingUtil's
 * default component unless one is passed.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.accounts.AccountItemViewModel;

/**
 * Binding for R.layout.item_account, one account of a project, bound to an AccountItemViewModel.
 */
public abstract class ItemAccountBinding extends ViewDataBinding {

    @Bindable
    protected AccountItemViewModel mViewModel;

    /**
     * No views are passed up; a subclass keeps private references to its own views.
     */
    protected ItemAccountBinding(Object _bindingComponent, View _root, int _localFieldCount) {
        super(_bindingComponent, _root, _localFieldCount);
    }

    public abstract void setViewModel(@Nullable AccountItemViewModel viewModel);

    @Nullable
    public AccountItemViewModel getViewModel() {
        // Returns the last value given to setViewModel, or null if none has been set yet.
        return mViewModel;
    }

    @NonNull
    public static ItemAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The layout id is fixed; ViewDataBinding inflates item_account and returns its binding.
        return ViewDataBinding.<ItemAccountBinding>inflateInternal(inflater, R.layout.item_account, root, attachToRoot, component);
    }

    @NonNull
    public static ItemAccountBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ItemAccountBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent and attachToRoot false, the inflated row is not added to any view
        // group.
        return ViewDataBinding.<ItemAccountBinding>inflateInternal(inflater, R.layout.item_account, null, false, component);
    }

    public static ItemAccountBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ItemAccountBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of an item_account layout for this cast to hold.
        return (ItemAccountBinding)bind(component, view, R.layout.item_account);
    }
}
