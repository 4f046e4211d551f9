/*
 * Turns DeviceViewModel state into view updates on the call screen. Setting the view model, or a
 * change in any of its six observed fields, sets a dirty bit and requests a rebind.
 * executeBindings then takes and clears the bits under the lock and reads only what the set bits
 * need. It re-registers listeners on the current observables and applies the values to the views.
 * Bits 0x40 (new view model) and 0x80 (full invalidate) are part of every mask, so either one
 * refreshes everything.
 */
package cn.renvotra.app.call.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableField;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.device.DeviceViewModel;
import cn.renvotra.app.call.utils.CameraConnectStatus;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

/**
 * Binds the call screen to a DeviceViewModel: the cover, the connecting view, the device name,
 * the call time, accept and reject before the call is accepted, hang up after, and the screenshot
 * preview. Dirty bits 0x1 to 0x20 are the observed fields, 0x40 the view model, 0x80 invalidateAll.
 */
public class ActivityCallBindingImpl extends ActivityCallBinding {

    /**
     * No included layouts, so mapBindings has nothing to resolve through an include.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Views with an id and no expression take slots 10 to 12, after the bound views 0 to 9.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.player_container, 10);
        sViewsWithIds.put(R.id.tips, 11);
        sViewsWithIds.put(R.id.screenshot_img, 12);
    }
    /**
     * Bound views without an id, cached from bindings by slot index.
     */
    @NonNull
    private final RelativeLayout mboundView0;
    @NonNull
    private final ImageView mboundView1;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final TextView mboundView4;
    @NonNull
    private final LinearLayout mboundView5;
    @NonNull
    private final ImageView mboundView6;
    @NonNull
    private final ImageView mboundView7;
    @NonNull
    private final ImageView mboundView8;
    @NonNull
    private final ImageView mboundView9;

    public ActivityCallBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // The slot count must cover the highest index used, 12. An index added above 12 needs this
        // count raised too.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
    }
    private ActivityCallBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Six observed fields, local field ids 0 to 5.
        super(bindingComponent, root, 6
            , (LinearLayout) bindings[2]
            , (FrameLayout) bindings[10]
            , (CardView) bindings[12]
            , (TextView) bindings[11]
            );
        // loading is bindings[2], passed to the base class above. Its tag is cleared once mapping
        // is done, like each bound view's below.
        this.loading.setTag(null);
        this.mboundView0 = (RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (ImageView) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (LinearLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (ImageView) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (ImageView) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView8 = (ImageView) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (ImageView) bindings[9];
        this.mboundView9.setTag(null);
        // Stores this binding on the root, so a later bind lookup on the same root can find it.
        setRootTag(root);
        // Called last, after every field above is set, because the rebind it schedules reads all
        // of them.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, because 0x80 alone is in every mask in executeBindings,
                // so other pending bits add nothing.
                mDirtyFlags = 0x80L;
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
        // 1 is the variable id of viewModel
        if (1 == variableId) {
            // Only the id is checked; a value of the wrong type throws ClassCastException here
            // rather than returning false.
            setViewModel((DeviceViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable DeviceViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x40, like 0x80, is in every mask, so a new view model rebinds all views and moves
            // the field listeners onto its observables.
            mDirtyFlags |= 0x40L;
        }
        // Announces property 1, viewModel, to anyone observing this binding.
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // fieldId 0 means the whole observable changed; local field n sets dirty bit 1 << n.
        if (localFieldId >= 0 && localFieldId < 6 && fieldId == 0) {
            synchronized(this) {
                    // For example, a change to isAccepted, local field 4, sets 0x10. Only mask
                    // 0xd0 holds that bit, so only the two visibility updates run again.
                    mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Snapshot and clear under the lock, so a change that arrives during the work below sets
        // fresh bits for another pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local, so every read in this pass sees the same view model even if
        // setViewModel runs meanwhile.
        DeviceViewModel viewModel = mViewModel;
        java.lang.String viewModelCoverUrl = null;
        int viewModelCameraConnectStatusConnectingViewVISIBLEViewGONE = 0;
        java.lang.String viewModelDeviceName = null;
        java.lang.String viewModelCallTimeLabel = null;
        int viewModelIsAcceptedViewGONEViewVISIBLE = 0;
        int viewModelIsAcceptedViewVISIBLEViewGONE = 0;
        java.lang.String viewModelScreenshotPath = null;
        BindingCommand viewModelRejectCommand = null;
        BindingCommand viewModelAcceptTalkCommand = null;
        BindingCommand viewModelCloseDialCommand = null;

        if ((dirtyFlags & 0xffL) != 0) {
            // Commands aren't observables, so they are refreshed only for a new view model or a
            // full invalidate, bits 0x40 and 0x80.
            if ((dirtyFlags & 0xc0L) != 0) {
                // With a null view model the commands stay null, and the click adapters below
                // receive null.
                if (viewModel != null) {
                    // read viewModel.rejectCommand, acceptTalkCommand, closeDialCommand
                    viewModelRejectCommand = viewModel.rejectCommand;
                    viewModelAcceptTalkCommand = viewModel.acceptTalkCommand;
                    viewModelCloseDialCommand = viewModel.closeDialCommand;
                }
            }
            if ((dirtyFlags & 0xc1L) != 0) {
                ObservableField<java.lang.String> viewModelCoverUrl1 = viewModel != null ? viewModel.coverUrl : null;
                // Moves listener slot 0 onto the current coverUrl field and drops the old one; a
                // null field only removes the registration.
                updateRegistration(0, viewModelCoverUrl1);
                if (viewModelCoverUrl1 != null) {
                    // read viewModel.coverUrl.get()
                    viewModelCoverUrl = viewModelCoverUrl1.get();
                }
            }
            if ((dirtyFlags & 0xc2L) != 0) {
                ObservableField<CameraConnectStatus> viewModelCameraConnectStatus1 = viewModel != null ? viewModel.cameraConnectStatus : null;
                updateRegistration(1, viewModelCameraConnectStatus1);
                // A null status, from a null view model or an unset field, is not CONNECTING, so
                // the loading view ends up GONE.
                CameraConnectStatus viewModelCameraConnectStatus = viewModelCameraConnectStatus1 != null ? viewModelCameraConnectStatus1.get() : null;
                // read viewModel.cameraConnectStatus == CameraConnectStatus.CONNECTING ? View.VISIBLE : View.GONE
                viewModelCameraConnectStatusConnectingViewVISIBLEViewGONE = ((viewModelCameraConnectStatus) == (CameraConnectStatus.CONNECTING)) ? (View.VISIBLE) : (View.GONE);
            }
            if ((dirtyFlags & 0xc4L) != 0) {
                ObservableField<java.lang.String> viewModelDeviceName1 = viewModel != null ? viewModel.deviceName : null;
                updateRegistration(2, viewModelDeviceName1);
                if (viewModelDeviceName1 != null) {
                    // read viewModel.deviceName.get()
                    viewModelDeviceName = viewModelDeviceName1.get();
                }
            }
            if ((dirtyFlags & 0xc8L) != 0) {
                ObservableField<java.lang.String> viewModelCallTimeLabel1 = viewModel != null ? viewModel.callTimeLabel : null;
                updateRegistration(3, viewModelCallTimeLabel1);
                if (viewModelCallTimeLabel1 != null) {
                    // read viewModel.callTimeLabel.get()
                    viewModelCallTimeLabel = viewModelCallTimeLabel1.get();
                }
            }
            if ((dirtyFlags & 0xd0L) != 0) {
                ObservableField<java.lang.Boolean> viewModelIsAccepted1 = viewModel != null ? viewModel.isAccepted : null;
                updateRegistration(4, viewModelIsAccepted1);
                // safeUnbox turns a null Boolean into false, so with no value the call counts as
                // not accepted: view 5 is shown and view 8 is hidden.
                boolean viewModelIsAccepted = viewModelIsAccepted1 != null && ViewDataBinding.safeUnbox(viewModelIsAccepted1.get());
                // read viewModel.isAccepted ? View.GONE : View.VISIBLE, and the reverse
                viewModelIsAcceptedViewGONEViewVISIBLE = viewModelIsAccepted ? (View.GONE) : (View.VISIBLE);
                viewModelIsAcceptedViewVISIBLEViewGONE = viewModelIsAccepted ? (View.VISIBLE) : (View.GONE);
            }
            if ((dirtyFlags & 0xe0L) != 0) {
                ObservableField<java.lang.String> viewModelScreenshotPath1 = viewModel != null ? viewModel.screenshotPath : null;
                updateRegistration(5, viewModelScreenshotPath1);
                if (viewModelScreenshotPath1 != null) {
                    // read viewModel.screenshotPath.get()
                    viewModelScreenshotPath = viewModelScreenshotPath1.get();
                }
            }
        }
        // Values are applied only after all reads. Each block uses the same mask as its read, so a
        // view is touched only when its source changed.
        if ((dirtyFlags & 0xc1L) != 0) {
            me.goldze.mvvmhabit.binding.viewadapter.image.ViewAdapter.setImageUri(this.mboundView1, viewModelCoverUrl, 0);
        }
        if ((dirtyFlags & 0xc2L) != 0) {
            this.loading.setVisibility(viewModelCameraConnectStatusConnectingViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc4L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView3, viewModelDeviceName);
        }
        if ((dirtyFlags & 0xc8L) != 0) {
            TextViewBindingAdapter.setText(this.mboundView4, viewModelCallTimeLabel);
        }
        if ((dirtyFlags & 0xd0L) != 0) {
            this.mboundView5.setVisibility(viewModelIsAcceptedViewGONEViewVISIBLE);
            this.mboundView8.setVisibility(viewModelIsAcceptedViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xc0L) != 0) {
            // mboundView8 gets both its visibility from isAccepted and the close command, so
            // hang-up can be clicked only while it is shown after acceptance.
            ViewAdapter.onClickCommand(this.mboundView6, viewModelRejectCommand, false);
            ViewAdapter.onClickCommand(this.mboundView7, viewModelAcceptTalkCommand, false);
            ViewAdapter.onClickCommand(this.mboundView8, viewModelCloseDialCommand, false);
        }
        if ((dirtyFlags & 0xe0L) != 0) {
            me.goldze.mvvmhabit.binding.viewadapter.image.ViewAdapter.setImageUri(this.mboundView9, viewModelScreenshotPath, 0);
        }
    }
    /**
     * Starts as all ones; the constructor's invalidateAll then sets 0x80. The field initializer
     * runs before that call, so this start value never survives construction.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
