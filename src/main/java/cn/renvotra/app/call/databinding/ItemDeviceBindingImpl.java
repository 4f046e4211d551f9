/*
 * Binds one device list item's views to a DeviceItemViewModel: the device name, the cover image,
 * the online and offline markers and two click commands. Setting the view model, or a change in
 * any of its three observables (isOffline, entity, hasCover), sets a bit in mDirtyFlags and
 * schedules a rebind. executeBindings then takes and clears those bits under the lock and updates
 * only the views whose bits are set. Each observable is registered under a fixed local slot (0, 1,
 * 2) that onFieldChange maps back to its dirty bit, so the slot numbers in executeBindings and
 * onFieldChange must stay in step.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

public class ItemDeviceBindingImpl extends ItemDeviceBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final androidx.cardview.widget.CardView mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final android.widget.ImageView mboundView2;
    @NonNull
    private final android.widget.ImageView mboundView3;
    @NonNull
    private final android.view.View mboundView4;
    @NonNull
    private final android.widget.LinearLayout mboundView5;
    @NonNull
    private final android.widget.ImageView mboundView7;

    /**
     * Bit map: 0x1 isOffline, 0x2 entity, 0x4 hasCover, 0x8 the viewModel variable, 0x10 a full
     * invalidation. It starts with every bit set, and the constructor's invalidateAll then narrows
     * it to 0x10.
     */
    private long mDirtyFlags = -1L;

    public ItemDeviceBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Looks up the layout's 8 bound views, indexed 0 to 7, and passes them on as an array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ItemDeviceBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // 3 is the number of observable slots that updateRegistration uses in executeBindings;
        // bindings[6] goes to the superclass as tvTitle instead of being kept in a field here.
        super(bindingComponent, root, 3
            , (android.widget.TextView) bindings[6]
            );
        // Each bound view is captured into a field and its tag cleared, and setRootTag then links
        // the root view to this binding.
        this.mboundView0 = (androidx.cardview.widget.CardView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.ImageView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.view.View) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.LinearLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView7 = (android.widget.ImageView) bindings[7];
        this.mboundView7.setTag(null);
        this.tvTitle.setTag(null);
        setRootTag(root);
        // Marks everything dirty so the first executeBindings fills every view.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x10 alone falls inside every mask in
                // executeBindings, so all views are rebuilt.
                mDirtyFlags = 0x10L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any set bit, including the initial -1, means a rebind is still owed.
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
            setViewModel((cn.renvotra.app.call.ui.main.DeviceItemViewModel) variable);
        }
        else {
            // Any id other than 1 is not taken, and false tells the caller so.
            variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable cn.renvotra.app.call.ui.main.DeviceItemViewModel ViewModel) {
        // The model is stored before bit 0x8 is set so the rebind reads the new one;
        // notifyPropertyChanged(1) reports the viewModel property to listeners.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 isOffline, 1 entity, 2 hasCover.
        // Returning true reports the change as handled, which leads the base class to request a
        // rebind; any other slot returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIsOffline((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelEntity((androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.DeviceDto>) object, fieldId);
            case 2 :
                return onChangeViewModelHasCover((androidx.databinding.ObservableField<java.lang.Boolean>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelIsOffline(androidx.databinding.ObservableField<java.lang.Boolean> ViewModelIsOffline, int fieldId) {
        // 0 means the whole observable changed
        if (fieldId == 0) {
            synchronized(this) {
                    // Only a whole-value change sets the dirty bit; other field ids are ignored
                    // and return false.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelEntity(androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.DeviceDto> ViewModelEntity, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelHasCover(androidx.databinding.ObservableField<java.lang.Boolean> ViewModelHasCover, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the pending bits in one locked step, so a change that arrives
            // during the rebind sets fresh bits for the next pass instead of being lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewModelIsOfflineViewVISIBLEViewGONE = 0;
        int viewModelHasCoverViewGONEImageViewVISIBLE = 0;
        int viewModelHasCoverViewGONEViewVISIBLE = 0;
        androidx.databinding.ObservableField<java.lang.Boolean> viewModelIsOffline = null;
        java.lang.String viewModelEntityCover = null;
        androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.DeviceDto> viewModelEntity = null;
        BindingCommand viewModelItemClick = null;
        java.lang.Boolean viewModelHasCoverGet = null;
        java.lang.String viewModelEntityDeviceName = null;
        androidx.databinding.ObservableField<java.lang.Boolean> viewModelHasCover = null;
        BindingCommand viewModelShowInfoCommand = null;
        int viewModelEntityOnlineViewGONEViewVISIBLE = 0;
        java.lang.String viewModelEntityOnlineFilter = null;
        java.lang.Boolean viewModelEntityOnline = null;
        cn.renvotra.app.call.data.entity.DeviceDto viewModelEntityGet = null;
        java.lang.Boolean viewModelIsOfflineGet = null;

        cn.renvotra.app.call.ui.main.DeviceItemViewModel viewModel = mViewModel;
        // 0x1f is the union of all five bits. Each inner mask adds 0x8 and 0x10 to one
        // observable's bit, so a new view model or a full invalidation refreshes every group.
        if ((dirtyFlags & 0x1fL) != 0) {

            if ((dirtyFlags & 0x19L) != 0) {

                    if (viewModel != null) {
                        // read viewModel.isOffline
                        viewModelIsOffline = viewModel.isOffline;
                    }
                    // Re-registers slot 0 on the current observable, or on null, so the change
                    // listener moves with the view model when it is swapped.
                    updateRegistration(0, viewModelIsOffline);


                    // A null view model or observable leaves the value null, and safeUnbox turns
                    // that into false, so mboundView5 stays GONE unless isOffline holds true.
                    if (viewModelIsOffline != null) {
                        // read viewModel.isOffline.get()
                        viewModelIsOfflineGet = viewModelIsOffline.get();
                    }


                    // read viewModel.isOffline.get()
                    boolean viewModelIsOfflineBoolean = androidx.databinding.ViewDataBinding.safeUnbox(viewModelIsOfflineGet);

                if((dirtyFlags & 0x19L) != 0) {
                    if(viewModelIsOfflineBoolean) {
                            dirtyFlags |= 0x400L;
                    }
                    else {
                            dirtyFlags |= 0x200L;
                    }
                }


                    // read viewModel.isOffline.get() ? View.VISIBLE : View.GONE
                    viewModelIsOfflineViewVISIBLEViewGONE = ((viewModelIsOfflineBoolean) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
            // Runs for an entity change (0x2), a new view model or a full invalidation, and reads
            // the name, cover and online flag from the current DeviceDto.
            if ((dirtyFlags & 0x1aL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.entity
                        viewModelEntity = viewModel.entity;
                    }
                    updateRegistration(1, viewModelEntity);


                    if (viewModelEntity != null) {
                        // read viewModel.entity.get()
                        viewModelEntityGet = viewModelEntity.get();
                    }


                    // With no DeviceDto all three values stay null, and safeUnbox(null) gives
                    // false, so the negation is true and the item is drawn as not online. Example:
                    // entity holds null, so online is null, not-online is true, mboundView4
                    // becomes VISIBLE and the filter is "grey".
                    if (viewModelEntityGet != null) {
                        // read viewModel.entity.get().online
                        viewModelEntityOnline = viewModelEntityGet.getOnline();
                        // read viewModel.entity.get().deviceName
                        viewModelEntityDeviceName = viewModelEntityGet.getDeviceName();
                        // read viewModel.entity.get().cover
                        viewModelEntityCover = viewModelEntityGet.getCover();
                    }


                    // read !viewModel.entity.get().online
                    boolean viewModelEntityOnlineInt0 = !androidx.databinding.ViewDataBinding.safeUnbox(viewModelEntityOnline);

                if((dirtyFlags & 0x1aL) != 0) {
                    if(viewModelEntityOnlineInt0) {
                            dirtyFlags |= 0x40L;
                            dirtyFlags |= 0x1000L;
                    }
                    else {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x800L;
                    }
                }


                    // read !viewModel.entity.get().online ? View.VISIBLE : View.GONE
                    viewModelEntityOnlineViewGONEViewVISIBLE = ((viewModelEntityOnlineInt0) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read !viewModel.entity.get().online ? "grey" : null
                    viewModelEntityOnlineFilter = ((viewModelEntityOnlineInt0) ? ("grey") : (null));
            }
            if ((dirtyFlags & 0x1cL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.hasCover
                        viewModelHasCover = viewModel.hasCover;
                    }
                    updateRegistration(2, viewModelHasCover);


                    // When hasCover is true, the cover image mboundView2 is shown and mboundView3
                    // is hidden; false or null does the reverse.
                    if (viewModelHasCover != null) {
                        // read viewModel.hasCover.get()
                        viewModelHasCoverGet = viewModelHasCover.get();
                    }


                    // read viewModel.hasCover.get()
                    boolean viewModelHasCover1 = androidx.databinding.ViewDataBinding.safeUnbox(viewModelHasCoverGet);

                if((dirtyFlags & 0x1cL) != 0) {
                    if(viewModelHasCover1) {
                            dirtyFlags |= 0x4000L;
                    }
                    else {
                            dirtyFlags |= 0x2000L;
                    }
                }


                    // read !viewModel.hasCover.get()
                    boolean viewModelHasCoverNot = !viewModelHasCover1;

                if((dirtyFlags & 0x1cL) != 0) {
                    if(viewModelHasCoverNot) {
                            dirtyFlags |= 0x100L;
                    }
                    else {
                            dirtyFlags |= 0x80L;
                    }
                }


                    // read viewModel.hasCover.get() ? View.VISIBLE : View.GONE
                    boolean viewModelHasCoverViewGONEViewVISIBLE200 = viewModelHasCover1;
                    // read viewModel.hasCover.get() ? View.VISIBLE : View.GONE
                    viewModelHasCoverViewGONEViewVISIBLE = ((viewModelHasCoverViewGONEViewVISIBLE200) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
                    // read !viewModel.hasCover.get() ? View.VISIBLE : View.GONE
                    viewModelHasCoverViewGONEImageViewVISIBLE = ((viewModelHasCoverNot) ? (android.view.View.VISIBLE) : (android.view.View.GONE));
            }
        }
        // The click commands are plain fields, not observables, so they are reread only when the
        // view model is set or everything is invalidated.
        if ((dirtyFlags & 0x18L) != 0) {

                if (viewModel != null) {
                    // read viewModel.itemClick
                    viewModelItemClick = viewModel.itemClick;
                    // read viewModel.showInfoCommand
                    viewModelShowInfoCommand = viewModel.showInfoCommand;
                }
        }

        if ((dirtyFlags & 0x18L) != 0) {
            // itemClick goes on mboundView1 and showInfoCommand on mboundView7; with no view
            // model, both receive null.
            ViewAdapter.onClickCommand(this.mboundView1, viewModelItemClick, false);
            ViewAdapter.onClickCommand(this.mboundView7, viewModelShowInfoCommand, false);
        }
        if ((dirtyFlags & 0x1aL) != 0) {
            // The same filter value goes to both images, and the cover URL is loaded into
            // mboundView2.
            cn.renvotra.app.call.binding.ViewAdapter.applyFilter(this.mboundView2, viewModelEntityOnlineFilter);
            me.goldze.mvvmhabit.binding.viewadapter.image.ViewAdapter.setImageUri(this.mboundView2, viewModelEntityCover, 0);
            cn.renvotra.app.call.binding.ViewAdapter.applyFilter(this.mboundView3, viewModelEntityOnlineFilter);
            this.mboundView4.setVisibility(viewModelEntityOnlineViewGONEViewVISIBLE);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.tvTitle, viewModelEntityDeviceName);
        }
        if ((dirtyFlags & 0x1cL) != 0) {
            this.mboundView2.setVisibility(viewModelHasCoverViewGONEViewVISIBLE);
            this.mboundView3.setVisibility(viewModelHasCoverViewGONEImageViewVISIBLE);
        }
        // mboundView5 follows isOffline alone, separately from the entity's online flag that
        // drives mboundView4.
        if ((dirtyFlags & 0x19L) != 0) {
            this.mboundView5.setVisibility(viewModelIsOfflineViewVISIBLEViewGONE);
        }
    }
}
