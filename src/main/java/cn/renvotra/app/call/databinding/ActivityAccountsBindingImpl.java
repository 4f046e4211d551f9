/*
 * Binds the accounts screen to AccountsViewModel. Its item binding and observable list feed the
 * RecyclerView, and the list size decides whether the RecyclerView or mboundView5 is shown. A bit
 * mask records whether the view model was replaced, the list changed, or everything was
 * invalidated. The setters and the list listener set bits and request a rebind, and
 * executeBindings consumes them to refresh the click, refresh/load-more, visibility and adapter
 * bindings.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableList;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import cn.renvotra.app.call.ui.accounts.AccountItemViewModel;
import cn.renvotra.app.call.ui.accounts.AccountsViewModel;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.recyclerview.LayoutManagers;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;
import me.tatarka.bindingcollectionadapter2.BindingRecyclerViewAdapters;
import me.tatarka.bindingcollectionadapter2.ItemBinding;

public class ActivityAccountsBindingImpl extends ActivityAccountsBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;

    static {
            // No included layouts or id-only views, so the binding array holds only tagged views.
            sIncludes = null;
            sViewsWithIds = null;
    }

    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final ImageView mboundView2;
    @NonNull
    private final RecyclerView mboundView4;
    @NonNull
    private final LinearLayout mboundView5;

    /**
     * mapBindings gathers 6 views. Indices 1 and 3 go to the base class as navIco and
     * refreshLayout; the others become mboundView fields.
     */
    public ActivityAccountsBindingImpl(DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ActivityAccountsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One local observable slot, id 0, used for the observable list.
        super(bindingComponent, root, 1

            , (ImageView) bindings[1]
            , (SmartRefreshLayout) bindings[3]
            );

this.mboundView0 = (LinearLayout) bindings[0];
this.mboundView0.setTag(null);
this.mboundView2 = (ImageView) bindings[2];
this.mboundView2.setTag(null);
this.mboundView4 = (RecyclerView) bindings[4];
this.mboundView4.setTag(null);
this.mboundView5 = (LinearLayout) bindings[5];
this.mboundView5.setTag(null);
this.navIco.setTag(null);
this.refreshLayout.setTag(null);
// setRootTag ties the root view to this binding, and invalidateAll queues the first full pass.
setRootTag(root);
invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Flag 2 (0x4) is in every mask of executeBindings. It is also the only bit that
                // sets the layout manager, so the linear layout manager is applied only on a full
                // invalidate, such as the one the constructor makes.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Only variable id 1, the view model, is accepted; other ids return false.
        boolean variableSet = true;
        // 1: viewModel
        if (1 == variableId) {
            setViewModel((AccountsViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable AccountsViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Flag 1 (0x2) re-reads the commands and re-registers the new model's observable list.
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                // Slot 0 is the observable list. A change to its contents arrives here as fieldId
                // 0 and sets flag 0, so the next pass recomputes the size and the adapter.
                return onChangeViewModelObservableList((ObservableList<AccountItemViewModel>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelObservableList(ObservableList<AccountItemViewModel> ViewModelObservableList, int fieldId) {
        // 0: any property changed
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Flags are taken and cleared under the lock shared with the setters, so changes
            // arriving during the pass schedule a new one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewModelObservableListSizeInt = 0;
        boolean viewModelObservableListSizeIntZeroInt = false;
        BindingCommand viewModelExitCommand = null;
        BindingCommand viewModelOnRefreshCommand = null;
        BindingCommand viewModelOnLoadMoreCommand = null;
        ItemBinding<AccountItemViewModel> viewModelItemBinding = null;
        ObservableList<AccountItemViewModel> viewModelObservableList = null;
        BindingCommand viewModelAddAccountCommand = null;
        AccountsViewModel viewModel = mViewModel;
        int viewModelObservableListSizeIntZeroIntEightInt32RecyclerViewGONERecyclerViewVISIBLE = 0;
        int viewModelObservableListSizeIntZeroIntViewVISIBLEViewGONE = 0;

        if ((dirtyFlags & 0x7L) != 0) {

                // Commands are refreshed only for a new view model or a full invalidate, since a
                // list change does not affect them.
                if ((dirtyFlags & 0x6L) != 0) {
                    if (viewModel != null) {
                        // read viewModel.addAccountCommand
                        viewModelAddAccountCommand = viewModel.addAccountCommand;
                        // read viewModel.exitCommand
                        viewModelExitCommand = viewModel.exitCommand;
                        // read viewModel.onRefreshCommand
                        viewModelOnRefreshCommand = viewModel.onRefreshCommand;
                        // read viewModel.onLoadMoreCommand
                        viewModelOnLoadMoreCommand = viewModel.onLoadMoreCommand;
                    }
                }

                // The list and item binding are re-read for any flagged change, so even a list
                // change reads them from the current view model.
                if (viewModel != null) {
                    // read viewModel.observableList
                    viewModelObservableList = viewModel.observableList;
                    // read viewModel.itemBinding
                    viewModelItemBinding = viewModel.itemBinding;
                }


                // Registering here moves the listener to the current list; a null list drops the
                // old registration.
                updateRegistration(0, viewModelObservableList);


                if (viewModelObservableList != null) {
                    // read viewModel.observableList.size()
                    viewModelObservableListSizeInt = viewModelObservableList.size();
                }

            // read viewModel.observableList.size() == 0
            viewModelObservableListSizeIntZeroInt = (viewModelObservableListSizeInt) == (0);
            // A null view model or list leaves the size at 0, which counts as empty. For example,
            // 3 accounts give size 3, so the RecyclerView becomes VISIBLE and mboundView5 GONE; an
            // empty list gives the reverse.
            if (viewModelObservableListSizeIntZeroInt) {
                    dirtyFlags |= 0x10L | 0x40L;
            }
            else {
                    dirtyFlags |= 0x8L | 0x20L;
            }
            // read viewModel.observableList.size() == 0 ? View.GONE : View.VISIBLE
            viewModelObservableListSizeIntZeroIntEightInt32RecyclerViewGONERecyclerViewVISIBLE = ((viewModelObservableListSizeIntZeroInt) ? (View.GONE) : (View.VISIBLE));
            // read viewModel.observableList.size() == 0 ? View.VISIBLE : View.GONE
            viewModelObservableListSizeIntZeroIntViewVISIBLEViewGONE = ((viewModelObservableListSizeIntZeroInt) ? (View.VISIBLE) : (View.GONE));
        }
        // These three bindings depend only on the view model's commands, so they run on flag 1 or
        // 2 but not on a list change.
        if ((dirtyFlags & 0x6L) != 0) {
            ViewAdapter.onClickCommand(this.mboundView2, viewModelAddAccountCommand, false);
            ViewAdapter.onClickCommand(this.navIco, viewModelExitCommand, false);
            // The app's own ViewAdapter attaches both the refresh and the load-more command to
            // refreshLayout.
            cn.renvotra.app.call.binding.ViewAdapter.onRefreshAndLoadMoreCommand(this.refreshLayout, viewModelOnRefreshCommand, viewModelOnLoadMoreCommand);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.mboundView4.setVisibility(viewModelObservableListSizeIntZeroIntEightInt32RecyclerViewGONERecyclerViewVISIBLE);
            // The adapter is set again on every list or model change with the current item binding
            // and list; nothing is passed for the remaining four parameters.
            BindingRecyclerViewAdapters.setAdapter(this.mboundView4, viewModelItemBinding, viewModelObservableList, null, null, null, null);
            this.mboundView5.setVisibility(viewModelObservableListSizeIntZeroIntViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0x4L) != 0) {
            // Runs only on flag 2, so the linear layout manager is set once per full invalidate
            // rather than on each list change.
            me.goldze.mvvmhabit.binding.viewadapter.recyclerview.ViewAdapter.setLayoutManager(this.mboundView4, LayoutManagers.linear());
        }
    }
    /**
     * Every bit starts set, and the constructor's invalidateAll narrows the mask to 0x4 before the
     * first pass.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): viewModel.observableList
        flag 1 (0x2L): viewModel
        flag 2 (0x4L): null
        flag 3 (0x8L): viewModel.observableList.size() == 0 ? View.GONE : View.VISIBLE
        flag 4 (0x10L): viewModel.observableList.size() == 0 ? View.GONE : View.VISIBLE
        flag 5 (0x20L): viewModel.observableList.size() == 0 ? View.VISIBLE : View.GONE
        flag 6 (0x40L): viewModel.observableList.size() == 0 ? View.VISIBLE : View.GONE
    flag mapping end*/
}
