/*
 * Keeps one account row in step with its AccountItemViewModel. setViewModel, onFieldChange and
 * invalidateAll each OR a bit into mDirtyFlags and ask for a rebind. executeBindings takes and
 * clears those bits, reads the entity and isAdmin observables only when their masks match, and
 * re-registers them in slots 0 and 1. It then writes the name, the phone, the admin label's
 * visibility and the delete image's visibility and click command.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import cn.renvotra.app.call.data.entity.AccountDto;
import cn.renvotra.app.call.ui.accounts.AccountItemViewModel;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

/**
 * Binds an AccountItemViewModel to item_account: the account's name and phone, the admin label,
 * and the delete button, which admins do not have. Dirty bits: 0x1 entity, 0x2 isAdmin, 0x4 a
 * new view model, 0x8 full rebind.
 */
public class ItemAccountBindingImpl extends ItemAccountBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Views by tag number: 0 is the row, 1 the user name, 2 the user phone, 3 the admin label and
     * 4 the delete image.
     */
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final TextView mboundView1;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final ImageView mboundView4;

    public ItemAccountBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills a five-entry array indexed by tag number; there are no includes and no
        // id map.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemAccountBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observable slots: entity is slot 0 and isAdmin is slot 1.
        super(bindingComponent, root, 2
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (ImageView) bindings[4];
        this.mboundView4.setTag(null);
        setRootTag(root);
        // Queues the first full pass only after every view field above has been assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 is in every mask of executeBindings (0xc, 0xd, 0xe), so this one bit rebinds
                // everything.
                mDirtyFlags = 0x8L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any bit still set is a change that executeBindings has not consumed yet.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1: viewModel
        if (1 == variableId) {
            setViewModel((AccountItemViewModel) variable);
        }
        else {
            // Returns false for any id other than 1, telling the caller this layout has no such
            // variable.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable AccountItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 lies in masks 0xc, 0xd and 0xe, so a new view model rebinds the command, both
            // texts and both visibilities.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId 0 is viewModel.entity, 1 viewModel.isAdmin; fieldId 0 is a whole change.
        if (fieldId == 0 && (localFieldId == 0 || localFieldId == 1)) {
            synchronized(this) {
                    // Only a new value set on entity is observed; the AccountDto itself is never
                    // registered, so changes inside it appear only when some other bit triggers a
                    // pass.
                    mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and clearing together under the lock means a change that lands during this
            // pass gets its own pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String viewModelEntityUserName = null;
        String viewModelEntityUserPhone = null;
        int viewModelIsAdminViewVISIBLEViewGONE = 0;
        int viewModelIsAdminViewGONEViewVISIBLE = 0;
        BindingCommand viewModelDeleteAccountCommand = null;
        AccountItemViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0xfL) != 0) {
            // The command is a plain field, read only for a new view model or a full rebind.
            if ((dirtyFlags & 0xcL) != 0 && viewModel != null) {
                viewModelDeleteAccountCommand = viewModel.deleteAccountCommand;
            }
            if ((dirtyFlags & 0xdL) != 0) {
                ObservableField<AccountDto> viewModelEntity = viewModel != null ? viewModel.entity : null;
                // updateRegistration moves slot 0's listener onto the current entity field, or
                // drops it when that field is null.
                updateRegistration(0, viewModelEntity);
                AccountDto viewModelEntityGet = viewModelEntity != null ? viewModelEntity.get() : null;
                // With no AccountDto, both texts stay null and the row's name and phone are
                // cleared.
                if (viewModelEntityGet != null) {
                    // read viewModel.entity.get().userName and userPhone
                    viewModelEntityUserName = viewModelEntityGet.getUserName();
                    viewModelEntityUserPhone = viewModelEntityGet.getUserPhone();
                }
            }
            if ((dirtyFlags & 0xeL) != 0) {
                ObservableField<Boolean> viewModelIsAdmin = viewModel != null ? viewModel.isAdmin : null;
                updateRegistration(1, viewModelIsAdmin);
                // read androidx.databinding.ViewDataBinding.safeUnbox(viewModel.isAdmin.get())
                boolean viewModelIsAdminGet = ViewDataBinding.safeUnbox(viewModelIsAdmin != null ? viewModelIsAdmin.get() : null);
                // Example: isAdmin true gives View.VISIBLE (0) for the label and View.GONE (8) for
                // the delete image.
                viewModelIsAdminViewVISIBLEViewGONE = viewModelIsAdminGet ? View.VISIBLE : View.GONE;
                viewModelIsAdminViewGONEViewVISIBLE = viewModelIsAdminGet ? View.GONE : View.VISIBLE;
            }
        }
        if ((dirtyFlags & 0xcL) != 0) {
            // With no view model, a null command is passed for the delete image.
            ViewAdapter.onClickCommand(this.mboundView4, viewModelDeleteAccountCommand, false);
        }
        // Example: entity.set marks 0x1. Since 0x1 & 0xd is nonzero, both texts rebind; since 0x1
        // & 0xe is 0, visibility is left unchanged.
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.mboundView1, viewModelEntityUserName);
            TextViewBindingAdapter.setText(this.mboundView2, viewModelEntityUserPhone);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // The two visibilities are always opposite, so the row shows either the admin label or
            // the delete image, never both.
            this.mboundView3.setVisibility(viewModelIsAdminViewVISIBLEViewGONE);
            this.mboundView4.setVisibility(viewModelIsAdminViewGONEViewVISIBLE);
        }
    }
    /**
     * Starts as all ones. The constructor's invalidateAll then replaces this with 0x8.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
