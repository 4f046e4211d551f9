/*
 * Binds one call record row to a RecordItemViewModel: the device name, user name, a direction icon
 * and label picked from the record type, the start time and a cover image. mDirtyFlags uses 0x1
 * for the entity observable, 0x2 for the coverUrl observable, 0x4 for a new view model and 0x8 for
 * a full invalidation. setViewModel, invalidateAll and onFieldChange set these bits, and
 * executeBindings clears them under the lock and refreshes only the views tied to set bits. The
 * entity is registered in slot 0 and coverUrl in slot 1, matching the cases in onFieldChange.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import cn.renvotra.app.call.R;

public class ItemRecordBindingImpl extends ItemRecordBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final androidx.cardview.widget.CardView mboundView0;
    @NonNull
    private final android.widget.TextView mboundView1;
    @NonNull
    private final android.widget.TextView mboundView2;
    @NonNull
    private final android.widget.ImageView mboundView3;
    @NonNull
    private final android.widget.TextView mboundView4;
    @NonNull
    private final android.widget.TextView mboundView5;
    @NonNull
    private final androidx.constraintlayout.utils.widget.ImageFilterView mboundView6;

    /**
     * Starts with every bit set; the constructor's invalidateAll narrows it to 0x8.
     */
    private long mDirtyFlags = -1L;

    public ItemRecordBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The layout has 7 bound views, indexed 0 to 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ItemRecordBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observable slots: entity in slot 0 and coverUrl in slot 1.
        super(bindingComponent, root, 2
            );
        this.mboundView0 = (androidx.cardview.widget.CardView) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.TextView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (android.widget.ImageView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (android.widget.TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (android.widget.TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (androidx.constraintlayout.utils.widget.ImageFilterView) bindings[6];
        this.mboundView6.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 falls inside every mask in executeBindings (0xc, 0xd, 0xe), so the whole row
                // is rebuilt.
                mDirtyFlags = 0x8L;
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
            setViewModel((cn.renvotra.app.call.ui.records.RecordItemViewModel) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setViewModel(@Nullable cn.renvotra.app.call.ui.records.RecordItemViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // Bit 0x4 is part of all three masks, so a new view model refreshes every view.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot 0 is entity and slot 1 is coverUrl; any other slot is not handled and returns
        // false.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelEntity((androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.CallRecordDto>) object, fieldId);
            case 1 :
                return onChangeViewModelCoverUrl((androidx.databinding.ObservableField<java.lang.String>) object, fieldId);
        }
        return false;
    }
    private boolean onChangeViewModelEntity(androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.CallRecordDto> ViewModelEntity, int fieldId) {
        // 0 means the whole observable changed
        if (fieldId == 0) {
            synchronized(this) {
                    // Only whole-value changes (field id 0) mark the observable dirty and lead to
                    // a rebind; the coverUrl handler below follows the same rule with bit 0x2.
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCoverUrl(androidx.databinding.ObservableField<java.lang.String> ViewModelCoverUrl, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reads and clears the pending bits in one locked step, so changes made during the
            // rebind are kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        int viewModelEntityTypeInt1 = 0;
        androidx.databinding.ObservableField<cn.renvotra.app.call.data.entity.CallRecordDto> viewModelEntity = null;
        java.lang.String viewModelEntityStartTime = null;
        androidx.databinding.ObservableField<java.lang.String> viewModelCoverUrl = null;
        java.lang.String viewModelEntityDeviceName = null;
        cn.renvotra.app.call.ui.records.RecordItemViewModel viewModel = mViewModel;
        java.lang.String userName = null;
        java.lang.String callDirectionText = null;
        java.lang.Integer viewModelEntityTypeInt1Boxed = null;
        int callDirectionIcon = 0;
        java.lang.String viewModelCoverUrlGet = null;
        cn.renvotra.app.call.data.entity.CallRecordDto viewModelEntityGet = null;


        // userName is a plain field, not an observable, so it is reread only for a new view model
        // (0x4) or a full invalidation (0x8), never when entity or coverUrl change alone.
        if ((dirtyFlags & 0xcL) != 0) {

                    if (viewModel != null) {
                        // read viewModel.userName
                        userName = viewModel.userName;
                    }
        }
        if ((dirtyFlags & 0xdL) != 0) {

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


                    // Without a CallRecordDto, the device name, start time and type all stay null.
                    // safeUnbox then turns a null type into 0, so a missing record or type counts
                    // as type 0 and gets ico_exhale with the first label; any non-zero type, such
                    // as 1, gets ico_incall with the second label.
                    if (viewModelEntityGet != null) {
                        // read viewModel.entity.get().type
                        viewModelEntityTypeInt1Boxed = viewModelEntityGet.getType();
                        // read viewModel.entity.get().deviceName
                        viewModelEntityDeviceName = viewModelEntityGet.getDeviceName();
                        // read viewModel.entity.get().startTime
                        viewModelEntityStartTime = viewModelEntityGet.getStartTime();
                    }


                    // read viewModel.entity.get().type
                    viewModelEntityTypeInt1 = androidx.databinding.ViewDataBinding.safeUnbox(viewModelEntityTypeInt1Boxed);


                    // read viewModel.entity.get().type == 0
                    boolean viewModelEntityTypeEquals0 = (viewModelEntityTypeInt1) == (0);

                if((dirtyFlags & 0xdL) != 0) {
                    if(viewModelEntityTypeEquals0) {
                            dirtyFlags |= 0x20L;
                            dirtyFlags |= 0x80L;
                    }
                    else {
                            dirtyFlags |= 0x10L;
                            dirtyFlags |= 0x40L;
                    }
                }


                    // read viewModel.entity.get().type == 0 ? R.mipmap.ico_exhale : R.mipmap.ico_incall
                    callDirectionIcon = ((viewModelEntityTypeEquals0) ? (R.mipmap.ico_exhale) : (R.mipmap.ico_incall));
                    // read viewModel.entity.get().type == 0 ? "呼出" : "呼入"
                    callDirectionText = ((viewModelEntityTypeEquals0) ? ("呼出") : ("呼入"));
        }
        // Runs for a coverUrl change, a new view model or a full invalidation, so that slot 1
        // follows the view model's current coverUrl observable.
        if ((dirtyFlags & 0xeL) != 0) {

                if (viewModel != null) {
                    // read viewModel.coverUrl
                    viewModelCoverUrl = viewModel.coverUrl;
                }
                updateRegistration(1, viewModelCoverUrl);


                // A null view model or observable leaves the URL null, and it is passed to
                // setImageUri unchanged.
                if (viewModelCoverUrl != null) {
                    // read viewModel.coverUrl.get()
                    viewModelCoverUrlGet = viewModelCoverUrl.get();
                }
        }

        // All views derived from the entity update together under mask 0xd, so the icon and label
        // always match the same type value.
        if ((dirtyFlags & 0xdL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView1, viewModelEntityDeviceName);
            this.mboundView3.setImageResource(callDirectionIcon);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView4, callDirectionText);
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView5, viewModelEntityStartTime);
        }
        if ((dirtyFlags & 0xcL) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.mboundView2, userName);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            // The cover goes into the ImageFilterView mboundView6 and depends only on coverUrl,
            // not on the entity.
            me.goldze.mvvmhabit.binding.viewadapter.image.ViewAdapter.setImageUri(this.mboundView6, viewModelCoverUrlGet, 0);
        }
    }
}
