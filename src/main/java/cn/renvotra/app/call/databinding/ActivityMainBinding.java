/*
 * Declares the main screen's binding: five views that callers reach directly, plus the bindable
 * MainViewModel slot. The constructor only stores the views it is given, and setViewModel is left
 * to a subclass, so all reading of the view model and writing of views happens there. Every static
 * inflate and bind overload resolves R.layout.activity_main through ViewDataBinding, and falls
 * back to DataBindingUtil's default component when none is passed.
 */
package cn.renvotra.app.call.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.drawerlayout.widget.DrawerLayout;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.main.MainViewModel;

import com.google.android.material.navigation.NavigationView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

/**
 * Binding for R.layout.activity_main: the drawer (root), its navigation view, the menu button,
 * the project drop-down and the device list's refresh layout, bound to a MainViewModel.
 */
public abstract class ActivityMainBinding extends ViewDataBinding {

    /**
     * Each public view field is final and set once in the constructor, so callers can keep the
     * reference for the life of the binding.
     */
    @NonNull
    public final ImageView navIco;
    @NonNull
    public final NavigationView navView;
    @NonNull
    public final LinearLayout projectDropdown;
    @NonNull
    public final SmartRefreshLayout refreshLayout;
    /**
     * This root field is the DrawerLayout passed in as its own argument, separate from the _root
     * view handed to ViewDataBinding.
     */
    @NonNull
    public final DrawerLayout root;
    @Bindable
    protected MainViewModel mViewModel;

    /**
     * _localFieldCount is the number of observable slots a subclass may register with
     * updateRegistration; the five views are stored exactly as passed.
     */
    protected ActivityMainBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView navIco
        , NavigationView navView
        , LinearLayout projectDropdown
        , SmartRefreshLayout refreshLayout
        , DrawerLayout root) {
        super(_bindingComponent, _root, _localFieldCount);
        this.navIco = navIco;
        this.navView = navView;
        this.projectDropdown = projectDropdown;
        this.refreshLayout = refreshLayout;
        this.root = root;
    }

    public abstract void setViewModel(@Nullable MainViewModel viewModel);

    @Nullable
    public MainViewModel getViewModel() {
        // Returns the last value given to setViewModel, or null if none has been set yet.
        return mViewModel;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses DataBindingUtil's default component, so callers never deal with one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // The layout id is fixed; ViewDataBinding inflates activity_main and returns its binding
        // for that layout.
        return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent and attachToRoot false, the inflated drawer is not added to any view
        // group.
        return ViewDataBinding.<ActivityMainBinding>inflateInternal(inflater, R.layout.activity_main, null, false, component);
    }

    public static ActivityMainBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityMainBinding bind(@NonNull View view, @Nullable Object component) {
        // The view must be the root of an activity_main layout for this cast to hold.
        return (ActivityMainBinding)bind(component, view, R.layout.activity_main);
    }
}
