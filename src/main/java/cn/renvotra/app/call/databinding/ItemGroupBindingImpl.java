/*
 * Binds a group list item's text view to a GroupItemViewModel: the group name, text color, click
 * command and a bold or normal typeface. mDirtyFlags collects 0x1 when the entity observable
 * changes, 0x2 when the view model is set and 0x4 on a full invalidation. executeBindings clears
 * these bits under the lock and refreshes the matching parts. Only the typeface follows the entity
 * observable; the name, color and click command are read from the view model and refresh only on
 * setViewModel or invalidateAll.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

public class ItemGroupBindingImpl extends ItemGroupBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;

    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public ItemGroupBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout has 2 bound views: the root LinearLayout at index 0 and the TextView at index
        // 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemGroupBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // One observable slot, used for viewModel.entity.
        super(bindingComponent, root, 1
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 falls inside both masks in executeBindings (0x7 and 0x6), so every property
                // is rebound.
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
        boolean variableSet = true;
        // 1 is the id of the viewModel variable
        if (1 == variableId) {
            setViewModel((cn.renvotra.app.call.ui.main.GroupItemViewModel) variable);
        }
        else {
            // Any id other than 1 is left unset and reported as false.
            variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable cn.renvotra.app.call.ui.main.GroupItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is the entity observable registered in executeBindings; any other slot is not
        // handled.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelEntity((androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.GroupDto>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelEntity(androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.GroupDto> ViewModelEntity, int fieldId) {
        // 0 means the whole observable changed
        if (fieldId == 0) {
            synchronized(this) {
                    // Only whole-value changes (field id 0) set the bit and lead to a rebind.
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
            // Copies and clears the pending bits together under the lock, so later changes are
            // kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewModelGetColor = 0;
        android.graphics.Typeface viewModelEntityCurrentTypefaceBOLDTypefaceNORMALViewModelEntityCurrentTypefaceBOLDTypefaceDefaultFromStyleViewModelEntityCurrentTypefaceBOLDTypefaceNORMAL = null;
        java.lang.String viewModelGetGroupName = null;
        boolean viewModelEntityCurrent = false;
        androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.GroupDto> viewModelEntity = null;
        BindingCommand viewModelItemClick = null;
        cn.renvotra.app.call.data.entity.GroupDto viewModelEntityGet = null;

        cn.renvotra.app.call.ui.main.GroupItemViewModel viewModel = mViewModel;
        if ((dirtyFlags & 0x7L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.entity
                        viewModelEntity = viewModel.entity;
                    }
                    // Moves the slot 0 listener to the current entity observable, or drops it when
                    // there is none.
                    updateRegistration(0, viewModelEntity);


                    if (viewModelEntity != null) {
                        // read viewModel.entity.get()
                        viewModelEntityGet = viewModelEntity.get();
                    }


                    // With no GroupDto, current stays false. The flag becomes the style passed to
                    // Typeface.defaultFromStyle: true gives 1 (Typeface.BOLD) and false gives 0
                    // (Typeface.NORMAL), so the current group is drawn bold.
                    if (viewModelEntityGet != null) {
                        // read viewModel.entity.get().current
                        viewModelEntityCurrent = viewModelEntityGet.isCurrent();
                    }


                    // read viewModel.entity.get().current ? 1 : 0
                    int viewModelEntityCurrentInt1 = ((viewModelEntityCurrent) ? (1) : (0));

                if((dirtyFlags & 0x7L) != 0) {
                    if(viewModelEntityCurrent) {
                            dirtyFlags |= 0x10L;
                    }
                    else {
                            dirtyFlags |= 0x8L;
                    }
                }

                // read Typeface.defaultFromStyle(viewModel.entity.get().current ? 1 : 0)
                viewModelEntityCurrentTypefaceBOLDTypefaceNORMALViewModelEntityCurrentTypefaceBOLDTypefaceDefaultFromStyleViewModelEntityCurrentTypefaceBOLDTypefaceNORMAL = android.graphics.Typeface.defaultFromStyle(viewModelEntityCurrentInt1);
        }
        // 0x6 means the view model was set or everything was invalidated. The name, color and
        // click command are not observable, so an entity change alone does not reread them.
        if ((dirtyFlags & 0x6L) != 0) {

                // With a null view model, the color stays 0, the name null and the command null,
                // and these are applied as they are.
                if (viewModel != null) {
                    // read viewModel.getGroupName()
                    viewModelGetGroupName = viewModel.getGroupName();
                    // read viewModel.getColor()
                    viewModelGetColor = viewModel.getColor();
                    // read viewModel.itemClick
                    viewModelItemClick = viewModel.itemClick;
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {
            this.mboundView1.setTextColor(viewModelGetColor);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewModelGetGroupName);
            ViewAdapter.onClickCommand(this.mboundView1, viewModelItemClick, false);
        }
        if ((dirtyFlags & 0x7L) != 0) {
            this.mboundView1.setTypeface(viewModelEntityCurrentTypefaceBOLDTypefaceNORMALViewModelEntityCurrentTypefaceBOLDTypefaceDefaultFromStyleViewModelEntityCurrentTypefaceBOLDTypefaceNORMAL);
        }
    }
}
