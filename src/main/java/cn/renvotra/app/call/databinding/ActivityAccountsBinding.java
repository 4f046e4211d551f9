/*
 * Base binding for the accounts list screen. It exposes the navIco and refreshLayout views and the
 * bound AccountsViewModel, while the static inflate and bind methods create the concrete binding
 * for R.layout.activity_accounts.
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
import cn.renvotra.app.call.ui.accounts.AccountsViewModel;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public abstract class ActivityAccountsBinding extends ViewDataBinding {

    @NonNull
    public final ImageView navIco;
    /**
     * The implementation attaches the view model's refresh and load-more commands to this layout.
     */
    @NonNull
    public final SmartRefreshLayout refreshLayout;
    @Bindable
    protected AccountsViewModel mViewModel;

    /**
     * Both views arrive already found in the inflated layout; _localFieldCount is the number of
     * observables the subclass tracks.
     */
    protected ActivityAccountsBinding(Object _bindingComponent, View _root, int _localFieldCount
        , ImageView navIco, SmartRefreshLayout refreshLayout) {
        super(_bindingComponent, _root, _localFieldCount);
        this.navIco = navIco;
        this.refreshLayout = refreshLayout;
    }

    /**
     * Implemented so that setting the model also flags a rebind.
     */
    public abstract void setViewModel(@Nullable AccountsViewModel viewModel);

    @Nullable
    public AccountsViewModel getViewModel() {
        return mViewModel;
    }

    /**
     * The overloads without a component argument pass DataBindingUtil's default component to the
     * deprecated overloads, which inflate activity_accounts through inflateInternal. The form
     * without a root neither uses a parent nor attaches.
     */
    @NonNull
    public static ActivityAccountsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityAccountsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityAccountsBinding>inflateInternal(inflater, R.layout.activity_accounts, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityAccountsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    @NonNull
    public static ActivityAccountsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ActivityAccountsBinding>inflateInternal(inflater, R.layout.activity_accounts, null, false, component);
    }

    /**
     * bind casts the returned binding, so the view must come from activity_accounts.
     */
    public static ActivityAccountsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityAccountsBinding bind(@NonNull View view, @Nullable Object component) {
        return (ActivityAccountsBinding)bind(component, view, R.layout.activity_accounts);
    }
}
