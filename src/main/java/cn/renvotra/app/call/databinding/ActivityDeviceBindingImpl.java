/*
 * Keeps the views of the device screen in step with a DeviceViewModel: its ten observable fields,
 * its click commands and its orientation. Calls to setViewModel or setVariable, and change
 * callbacks from the observables through onFieldChange, each set a bit in mDirtyFlags under a lock
 * on this object and ask for a rebind. executeBindings later takes and clears those bits, re-reads
 * only the view-model fields whose masks they hit, re-registers listeners on those fields, and
 * writes the results into the views. The constructor must map every view before invalidateAll, so
 * that the first pass fills every view.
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
import androidx.databinding.adapters.ViewBindingAdapter;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.ui.device.DeviceViewModel;
import cn.renvotra.app.call.utils.CameraConnectStatus;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

/**
 * Holds the views the base binding does not expose as fields (mboundView0 to mboundView26) and
 * maps each dirty bit to the views it drives. Bit 0x400 marks a new view model and 0x800 marks a
 * full first pass.
 */
public class ActivityDeviceBindingImpl extends ActivityDeviceBinding  {

    /**
     * Stays null because the layout includes no other binding layouts, so mapBindings has nothing
     * of that kind to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Lists views that have an id but no expression, so mapBindings can still place them in the
     * bindings array.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 28 to 31 follow the indices used by bound views, and slot 31 is the highest index,
        // which is why the constructor asks mapBindings for 32 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.player_container, 28);
        sViewsWithIds.put(R.id.tips, 29);
        sViewsWithIds.put(R.id.screenshot_img, 30);
        sViewsWithIds.put(R.id.bottom_layout, 31);
    }
    /**
     * Root layout of the screen. Its top padding changes with orientation, while the exposed
     * fields of the base binding are set in the super call.
     */
    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final LinearLayout mboundView1;
    @NonNull
    private final ImageView mboundView10;
    @NonNull
    private final LinearLayout mboundView11;
    @NonNull
    private final TextView mboundView12;
    @NonNull
    private final TextView mboundView13;
    @NonNull
    private final TextView mboundView14;
    @NonNull
    private final TextView mboundView24;
    @NonNull
    private final ImageView mboundView25;
    @NonNull
    private final TextView mboundView26;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final ImageView mboundView4;
    @NonNull
    private final RelativeLayout mboundView5;
    @NonNull
    private final LinearLayout mboundView8;
    @NonNull
    private final TextView mboundView9;

    /**
     * Public entry point: it finds every view under root once, then hands the filled array to the
     * private constructor.
     */
    public ActivityDeviceBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Passing 32 gives room for indices 0 to 31. An index beyond that would not fit the array.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
    }
    /**
     * The casts must match the view types in the layout at each index, or the constructor fails
     * with a ClassCastException.
     */
    private ActivityDeviceBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 10 tells the base class how many observable slots to track, matching local field ids
        // 0 to 9 in onFieldChange and updateRegistration.
        super(bindingComponent, root, 10
            , (ImageView) bindings[2]
            , (ImageView) bindings[22]
            , (RelativeLayout) bindings[31]
            , (ImageView) bindings[20]
            , (ImageView) bindings[6]
            , (ImageView) bindings[21]
            , (LinearLayout) bindings[7]
            , (ImageView) bindings[19]
            , (FrameLayout) bindings[28]
            , (LinearLayout) bindings[23]
            , (ImageView) bindings[17]
            , (ImageView) bindings[18]
            , (CardView) bindings[30]
            , (ImageView) bindings[27]
            , (TextView) bindings[29]
            , (LinearLayout) bindings[15]
            , (ImageView) bindings[16]
            );
        // Every mapped view gets its tag reset to null once it has been found, so no view keeps
        // the marker that mapBindings used to find it.
        this.back.setTag(null);
        this.backOnFullscreen.setTag(null);
        this.closeDoor.setTag(null);
        this.cover.setTag(null);
        this.fullScreen.setTag(null);
        this.loading.setTag(null);
        // The casts and indices here must agree with the layout, just as in the super call.
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView10 = (ImageView) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView11 = (LinearLayout) bindings[11];
        this.mboundView11.setTag(null);
        this.mboundView12 = (TextView) bindings[12];
        this.mboundView12.setTag(null);
        this.mboundView13 = (TextView) bindings[13];
        this.mboundView13.setTag(null);
        this.mboundView14 = (TextView) bindings[14];
        this.mboundView14.setTag(null);
        this.mboundView24 = (TextView) bindings[24];
        this.mboundView24.setTag(null);
        this.mboundView25 = (ImageView) bindings[25];
        this.mboundView25.setTag(null);
        this.mboundView26 = (TextView) bindings[26];
        this.mboundView26.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (ImageView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (RelativeLayout) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView8 = (LinearLayout) bindings[8];
        this.mboundView8.setTag(null);
        this.mboundView9 = (TextView) bindings[9];
        this.mboundView9.setTag(null);
        this.openDoor.setTag(null);
        this.rightToolbar.setTag(null);
        this.screenRecord.setTag(null);
        this.screenShot.setTag(null);
        this.talkback.setTag(null);
        this.toolbar.setTag(null);
        this.volume.setTag(null);
        // Ties this binding to the root view so the binding can later be looked up from that view.
        setRootTag(root);
        // Runs last, after every field is assigned, because the first executeBindings writes to
        // all of them.
        invalidateAll();
    }

    /**
     * Sets only bit 0x800. Every mask in executeBindings includes 0x800, so the next pass re-reads
     * every field and also runs the one-time grey filter on cover.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment, not OR, so bits set earlier are replaced. This does no harm
                // because 0x800 already forces every block to run.
                mDirtyFlags = 0x800L;
        }
        // Done outside the lock. The rebind itself is scheduled by the base class and later calls
        // executeBindings.
        requestRebind();
    }

    /**
     * Reports true while any dirty bit is set, that is, between a change and the executeBindings
     * pass that clears the bits.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Generic entry used when the variable is set by id. It returns whether this binding knows the
     * id, so callers can tell an unknown variable from a set one.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the variable id of viewModel
        if (1 == variableId) {
            // The cast throws ClassCastException if a non-null object of another type is passed
            // for id 1. A null is accepted and clears the view model.
            setViewModel((DeviceViewModel) variable);
        }
        else {
            // Any other id is ignored and the binding's state is left unchanged.
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Replaces the whole view model. Bit 0x400 sits in every mask except the bare 0x800 one, so
     * the next pass re-reads all fields and commands and re-registers listeners on the new
     * observables.
     */
    @Override
    public void setViewModel(@Nullable DeviceViewModel ViewModel) {
        // Written before the lock. executeBindings copies mViewModel into a local only after it
        // takes and clears the bits.
        this.mViewModel = ViewModel;
        synchronized(this) {
            mDirtyFlags |= 0x400L;
        }
        // Notifies observers of this binding that variable id 1 changed. This is the same id that
        // setVariable accepts.
        notifyPropertyChanged(1);
        // Asks for a pass. Several calls before it runs merge into one pass, because their bits
        // simply OR together.
        super.requestRebind();
    }

    /**
     * Called by the base class when an observable registered through updateRegistration changes.
     * localFieldId is the slot number given at registration, and each case casts to the type
     * registered in that slot. Returning true tells the base binding to schedule a rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Slot order must match the updateRegistration calls in executeBindings. For example, slot
        // 4 is isLandscape both here and there, and its handler sets bit 0x10.
        switch (localFieldId) {
            case 0 :
                return onChangeViewModelIsVideoRecording((ObservableField<java.lang.Boolean>) object, fieldId);
            case 1 :
                return onChangeViewModelCoverUrl((ObservableField<java.lang.String>) object, fieldId);
            case 2 :
                return onChangeViewModelIsAudioOn((ObservableField<java.lang.Boolean>) object, fieldId);
            case 3 :
                return onChangeViewModelRecordTimeLabel((ObservableField<java.lang.String>) object, fieldId);
            case 4 :
                return onChangeViewModelIsLandscape((ObservableField<java.lang.Boolean>) object, fieldId);
            case 5 :
                return onChangeViewModelGroupName((ObservableField<java.lang.String>) object, fieldId);
            case 6 :
                return onChangeViewModelDeviceName((ObservableField<java.lang.String>) object, fieldId);
            case 7 :
                return onChangeViewModelIsCalling((ObservableField<java.lang.Boolean>) object, fieldId);
            case 8 :
                return onChangeViewModelScreenshotPath((ObservableField<java.lang.String>) object, fieldId);
            case 9 :
                return onChangeViewModelCameraConnectStatus((ObservableField<CameraConnectStatus>) object, fieldId);
        }
        // An unknown slot marks nothing dirty and asks for no rebind.
        return false;
    }
    // fieldId 0 means the whole observable changed
    private boolean onChangeViewModelIsVideoRecording(ObservableField<java.lang.Boolean> ViewModelIsVideoRecording, int fieldId) {
        // Bit 0x1 is checked by mask 0xc01. It updates the recording label's visibility and the
        // screenRecord icon.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCoverUrl(ObservableField<java.lang.String> ViewModelCoverUrl, int fieldId) {
        // Bit 0x2 is checked by mask 0xc02, which reloads the cover image.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsAudioOn(ObservableField<java.lang.Boolean> ViewModelIsAudioOn, int fieldId) {
        // Bit 0x4 is checked by mask 0xc04, which swaps the volume icon.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelRecordTimeLabel(ObservableField<java.lang.String> ViewModelRecordTimeLabel, int fieldId) {
        // Bit 0x8 is checked by mask 0xc08, which sets the text of mboundView14.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsLandscape(ObservableField<java.lang.Boolean> ViewModelIsLandscape, int fieldId) {
        // Bit 0x10 is checked by mask 0xc10. That drives padding, the toolbar sides and which
        // views show in landscape.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelGroupName(ObservableField<java.lang.String> ViewModelGroupName, int fieldId) {
        // Bit 0x20 is checked by mask 0xc20, which writes the group name into two text views.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelDeviceName(ObservableField<java.lang.String> ViewModelDeviceName, int fieldId) {
        // Bit 0x40 is checked by mask 0xc40, which writes the device name into two text views.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelIsCalling(ObservableField<java.lang.Boolean> ViewModelIsCalling, int fieldId) {
        // Bit 0x80 is checked by mask 0xc80. It sets the call-related visibility and both voice
        // icons.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelScreenshotPath(ObservableField<java.lang.String> ViewModelScreenshotPath, int fieldId) {
        // Bit 0x100 is checked by mask 0xd00, which reloads the screenshot image.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeViewModelCameraConnectStatus(ObservableField<CameraConnectStatus> ViewModelCameraConnectStatus, int fieldId) {
        // Bit 0x200 is checked by mask 0xe00, which toggles the loading and failure views.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        return false;
    }

    /**
     * Turns the dirty bits into view updates. Each field block runs only if its mask, its own bit
     * plus 0x400 and 0x800, meets the snapshot. For example, a device name change gives dirtyFlags
     * 0x40; only the 0xc40 block runs, and only mboundView12 and mboundView3 get new text. Setting
     * a view model gives 0x400, which runs every field block but not the 0x800 filter step.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the bits under the lock, then works without it. A change that arrives
        // during the pass sets fresh bits and is handled by the next pass, not lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // Read once into a local, so one pass uses a single view model even if setViewModel runs
        // during it.
        DeviceViewModel viewModel = mViewModel;
        // These defaults are what the views get when viewModel or a field is null: null text,
        // false flags, so portrait layout, GONE for the flagged views and null commands.
        float mboundView0PaddingTop = 0;
        float mboundView5PaddingBottom = 0;
        float toolbarPaddingHorizontal = 0;
        boolean viewModelIsVideoRecording = false;
        ObservableField<java.lang.Boolean> viewModelIsVideoRecording1 = null;
        int viewModelIsVideoRecordingViewVISIBLEViewGONE = 0;
        int viewModelIsVideoRecordingMipmapEditIcoVideoOnMipmapEditIcoVideoOff = 0;
        BindingCommand viewModelOpenDoorCommand = null;
        BindingCommand viewModelClickScreenCommand = null;
        BindingCommand viewModelSwitchFullScreenCommand = null;
        BindingCommand viewModelSwitchAudioCommand = null;
        BindingCommand viewModelScreenShotCommand = null;
        BindingCommand viewModelScreenRecordCommand = null;
        BindingCommand viewModelTalkbackCommand = null;
        BindingCommand viewModelCloseDoorCommand = null;
        BindingCommand viewModelShowInfoCommand = null;
        BindingCommand viewModelBackClickCommand = null;
        ObservableField<java.lang.String> viewModelCoverUrl1 = null;
        java.lang.String viewModelCoverUrl = null;
        boolean viewModelIsAudioOn = false;
        ObservableField<java.lang.Boolean> viewModelIsAudioOn1 = null;
        int viewModelIsAudioOnMipmapEditIcoVolumeOnMipmapEditIcoVolumeOff = 0;
        ObservableField<java.lang.String> viewModelRecordTimeLabel1 = null;
        java.lang.String viewModelRecordTimeLabel = null;
        boolean viewModelIsLandscape = false;
        ObservableField<java.lang.Boolean> viewModelIsLandscape1 = null;
        int viewModelIsLandscapeViewGONEViewVISIBLE = 0;
        int viewModelIsLandscapeViewVISIBLEViewGONE = 0;
        ObservableField<java.lang.String> viewModelGroupName1 = null;
        java.lang.String viewModelGroupName = null;
        ObservableField<java.lang.String> viewModelDeviceName1 = null;
        java.lang.String viewModelDeviceName = null;
        boolean viewModelIsCalling = false;
        ObservableField<java.lang.Boolean> viewModelIsCalling1 = null;
        int viewModelIsCallingMipmapEditVoiceOnMipmapEditVoiceOffS = 0;
        int viewModelIsCallingViewVISIBLEViewGONE = 0;
        int viewModelIsCallingMipmapEditVoiceOnMipmapEditVoiceOff = 0;
        ObservableField<java.lang.String> viewModelScreenshotPath1 = null;
        java.lang.String viewModelScreenshotPath = null;
        ObservableField<CameraConnectStatus> viewModelCameraConnectStatus1 = null;
        CameraConnectStatus viewModelCameraConnectStatus = null;
        boolean viewModelCameraConnectStatusConnecting = false;
        boolean viewModelCameraConnectStatusConnectfailed = false;
        int viewModelCameraConnectStatusConnectingViewVISIBLEViewGONE = 0;
        int viewModelCameraConnectStatusConnectfailedViewVISIBLEViewGONE = 0;

        // Mask 0xfff covers the twelve input bits. Any of them means at least one value must be
        // read.
        if ((dirtyFlags & 0xfffL) != 0) {


            // Mask 0xc01 is recording bit 0x1, view model 0x400 and first pass 0x800.
            if ((dirtyFlags & 0xc01L) != 0) {
                        if (viewModel != null) {
                            // read viewModel.isVideoRecording
                            viewModelIsVideoRecording1 = viewModel.isVideoRecording;
                        }
                        // Registers slot 0 on the current observable so its changes reach
                        // onFieldChange. When the field is null, the slot's earlier listener is
                        // dropped instead.
                        updateRegistration(0, viewModelIsVideoRecording1);


                        // safeUnbox turns a null Boolean into false, so an unset flag counts as
                        // not recording.
                        if (viewModelIsVideoRecording1 != null) {
                            // read viewModel.isVideoRecording.get()
                            viewModelIsVideoRecording = ViewDataBinding.safeUnbox(viewModelIsVideoRecording1.get());
                        }
                if((dirtyFlags & 0xc01L) != 0) {
                    if(viewModelIsVideoRecording) {
                            dirtyFlags |= 0x8000L;
                            dirtyFlags |= 0x200000L;
                    }
                    else {
                            dirtyFlags |= 0x4000L;
                            dirtyFlags |= 0x100000L;
                    }
                }
                    // read viewModel.isVideoRecording ? View.VISIBLE : View.GONE
                    viewModelIsVideoRecordingViewVISIBLEViewGONE = ((viewModelIsVideoRecording) ? (View.VISIBLE) : (View.GONE));
                    // read viewModel.isVideoRecording ? R.mipmap.edit_ico_video_on : R.mipmap.edit_ico_video_off
                    viewModelIsVideoRecordingMipmapEditIcoVideoOnMipmapEditIcoVideoOff = ((viewModelIsVideoRecording) ? (R.mipmap.edit_ico_video_on) : (R.mipmap.edit_ico_video_off));
            }
            // Commands are plain fields, not observables, so they are read again only when the
            // view model is replaced (0x400) or on the first pass (0x800).
            if ((dirtyFlags & 0xc00L) != 0) {
                if (viewModel != null) {
                    // read viewModel.openDoorCommand
                    viewModelOpenDoorCommand = viewModel.openDoorCommand;
                }
                if (viewModel != null) {
                    // read viewModel.clickScreenCommand
                    viewModelClickScreenCommand = viewModel.clickScreenCommand;
                }
                if (viewModel != null) {
                    // read viewModel.switchFullScreenCommand
                    viewModelSwitchFullScreenCommand = viewModel.switchFullScreenCommand;
                }
                if (viewModel != null) {
                    // read viewModel.switchAudioCommand
                    viewModelSwitchAudioCommand = viewModel.switchAudioCommand;
                }
                if (viewModel != null) {
                    // read viewModel.screenShotCommand
                    viewModelScreenShotCommand = viewModel.screenShotCommand;
                }
                if (viewModel != null) {
                    // read viewModel.screenRecordCommand
                    viewModelScreenRecordCommand = viewModel.screenRecordCommand;
                }
                if (viewModel != null) {
                    // read viewModel.talkbackCommand
                    viewModelTalkbackCommand = viewModel.talkbackCommand;
                }
                if (viewModel != null) {
                    // read viewModel.closeDoorCommand
                    viewModelCloseDoorCommand = viewModel.closeDoorCommand;
                }
                if (viewModel != null) {
                    // read viewModel.showInfoCommand
                    viewModelShowInfoCommand = viewModel.showInfoCommand;
                }
                if (viewModel != null) {
                    // read viewModel.backClickCommand
                    viewModelBackClickCommand = viewModel.backClickCommand;
                }
            }
            // The cover URL is kept as given, including null, and then passed to the image loader.
            if ((dirtyFlags & 0xc02L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.coverUrl
                            viewModelCoverUrl1 = viewModel.coverUrl;
                        }
                        // Slot 1 must match case 1 of onFieldChange.
                        updateRegistration(1, viewModelCoverUrl1);

                    if (viewModelCoverUrl1 != null) {
                        // read viewModel.coverUrl.get()
                        viewModelCoverUrl = viewModelCoverUrl1.get();
                    }
            }
            // Mask 0xc04: the volume icon depends only on isAudioOn, with null read as false, so
            // the off icon shows.
            if ((dirtyFlags & 0xc04L) != 0) {


                        if (viewModel != null) {
                            // read viewModel.isAudioOn
                            viewModelIsAudioOn1 = viewModel.isAudioOn;
                        }
                        updateRegistration(2, viewModelIsAudioOn1);


                        if (viewModelIsAudioOn1 != null) {
                            // read viewModel.isAudioOn.get()
                            viewModelIsAudioOn = ViewDataBinding.safeUnbox(viewModelIsAudioOn1.get());
                        }
                if((dirtyFlags & 0xc04L) != 0) {
                    if(viewModelIsAudioOn) {
                            dirtyFlags |= 0x20000000L;
                    }
                    else {
                            dirtyFlags |= 0x10000000L;
                    }
                }
                    // read viewModel.isAudioOn ? R.mipmap.edit_ico_volume_on : R.mipmap.edit_ico_volume_off
                    viewModelIsAudioOnMipmapEditIcoVolumeOnMipmapEditIcoVolumeOff = ((viewModelIsAudioOn) ? (R.mipmap.edit_ico_volume_on) : (R.mipmap.edit_ico_volume_off));
            }
            // The recording time label is read as given, and null is allowed, before it is set as
            // the text of mboundView14.
            if ((dirtyFlags & 0xc08L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.recordTimeLabel
                            viewModelRecordTimeLabel1 = viewModel.recordTimeLabel;
                        }
                        updateRegistration(3, viewModelRecordTimeLabel1);

                    if (viewModelRecordTimeLabel1 != null) {
                        // read viewModel.recordTimeLabel.get()
                        viewModelRecordTimeLabel = viewModelRecordTimeLabel1.get();
                    }
            }
            // Mask 0xc10: one flag sets three dimensions and two visibility values. A null or
            // false value picks the portrait values.
            if ((dirtyFlags & 0xc10L) != 0) {


                        if (viewModel != null) {
                            // read viewModel.isLandscape
                            viewModelIsLandscape1 = viewModel.isLandscape;
                        }
                        updateRegistration(4, viewModelIsLandscape1);


                        if (viewModelIsLandscape1 != null) {
                            // read viewModel.isLandscape.get()
                            viewModelIsLandscape = ViewDataBinding.safeUnbox(viewModelIsLandscape1.get());
                        }
                if((dirtyFlags & 0xc10L) != 0) {
                    if(viewModelIsLandscape) {
                            dirtyFlags |= 0x20000L;
                            dirtyFlags |= 0x800000L;
                            dirtyFlags |= 0x2000000L;
                            dirtyFlags |= 0x80000000L;
                            dirtyFlags |= 0x200000000L;
                    }
                    else {
                            dirtyFlags |= 0x10000L;
                            dirtyFlags |= 0x400000L;
                            dirtyFlags |= 0x1000000L;
                            dirtyFlags |= 0x40000000L;
                            dirtyFlags |= 0x100000000L;
                    }
                }
                    // read viewModel.isLandscape ? @dimen/dimen_null : @dimen/toolbar_height
                    mboundView0PaddingTop = ((viewModelIsLandscape) ? (this.mboundView0.getResources().getDimension(R.dimen.dimen_null)) : (this.mboundView0.getResources().getDimension(R.dimen.toolbar_height)));
                    // read viewModel.isLandscape ? @dimen/dimen_null : @dimen/video_paddingbottom
                    mboundView5PaddingBottom = ((viewModelIsLandscape) ? (this.mboundView5.getResources().getDimension(R.dimen.dimen_null)) : (this.mboundView5.getResources().getDimension(R.dimen.video_paddingbottom)));
                    // read viewModel.isLandscape ? @dimen/video_control_horizontal_lan : @dimen/video_control_horizontal
                    toolbarPaddingHorizontal = this.toolbar.getResources().getDimension((viewModelIsLandscape) ? (R.dimen.video_control_horizontal_lan) : (R.dimen.video_control_horizontal));
                    // read viewModel.isLandscape ? View.GONE : View.VISIBLE
                    viewModelIsLandscapeViewGONEViewVISIBLE = ((viewModelIsLandscape) ? (View.GONE) : (View.VISIBLE));
                    // read viewModel.isLandscape ? View.VISIBLE : View.GONE
                    viewModelIsLandscapeViewVISIBLEViewGONE = ((viewModelIsLandscape) ? (View.VISIBLE) : (View.GONE));
            }
            // The group name, which may be null, goes to both mboundView13 and mboundView9.
            if ((dirtyFlags & 0xc20L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.groupName
                            viewModelGroupName1 = viewModel.groupName;
                        }
                        updateRegistration(5, viewModelGroupName1);

                    if (viewModelGroupName1 != null) {
                        // read viewModel.groupName.get()
                        viewModelGroupName = viewModelGroupName1.get();
                    }
            }
            // The device name, which may be null, goes to both mboundView12 and mboundView3.
            if ((dirtyFlags & 0xc40L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.deviceName
                            viewModelDeviceName1 = viewModel.deviceName;
                        }
                        updateRegistration(6, viewModelDeviceName1);

                    if (viewModelDeviceName1 != null) {
                        // read viewModel.deviceName.get()
                        viewModelDeviceName = viewModelDeviceName1.get();
                    }
            }
            // Mask 0xc80: isCalling chooses two different off icons, one for each voice button,
            // and one shared visibility value for two views.
            if ((dirtyFlags & 0xc80L) != 0) {


                        if (viewModel != null) {
                            // read viewModel.isCalling
                            viewModelIsCalling1 = viewModel.isCalling;
                        }
                        updateRegistration(7, viewModelIsCalling1);


                        if (viewModelIsCalling1 != null) {
                            // read viewModel.isCalling.get()
                            viewModelIsCalling = ViewDataBinding.safeUnbox(viewModelIsCalling1.get());
                        }
                if((dirtyFlags & 0xc80L) != 0) {
                    if(viewModelIsCalling) {
                            dirtyFlags |= 0x80000L;
                            dirtyFlags |= 0x8000000L;
                            dirtyFlags |= 0x2000000000L;
                    }
                    else {
                            dirtyFlags |= 0x40000L;
                            dirtyFlags |= 0x4000000L;
                            dirtyFlags |= 0x1000000000L;
                    }
                }
                    // read viewModel.isCalling ? R.mipmap.edit_voice_on : R.mipmap.edit_voice_off_s
                    viewModelIsCallingMipmapEditVoiceOnMipmapEditVoiceOffS = ((viewModelIsCalling) ? (R.mipmap.edit_voice_on) : (R.mipmap.edit_voice_off_s));
                    // read viewModel.isCalling ? View.VISIBLE : View.GONE
                    viewModelIsCallingViewVISIBLEViewGONE = ((viewModelIsCalling) ? (View.VISIBLE) : (View.GONE));
                    // read viewModel.isCalling ? R.mipmap.edit_voice_on : R.mipmap.edit_voice_off
                    viewModelIsCallingMipmapEditVoiceOnMipmapEditVoiceOff = ((viewModelIsCalling) ? (R.mipmap.edit_voice_on) : (R.mipmap.edit_voice_off));
            }
            // Mask 0xd00 is screenshot bit 0x100 plus 0x400 and 0x800, so the screenshot reloads
            // only when its own field or the view model changes.
            if ((dirtyFlags & 0xd00L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.screenshotPath
                            viewModelScreenshotPath1 = viewModel.screenshotPath;
                        }
                        updateRegistration(8, viewModelScreenshotPath1);

                    if (viewModelScreenshotPath1 != null) {
                        // read viewModel.screenshotPath.get()
                        viewModelScreenshotPath = viewModelScreenshotPath1.get();
                    }
            }
            // Mask 0xe00 is status bit 0x200 plus 0x400 and 0x800.
            if ((dirtyFlags & 0xe00L) != 0) {

                        if (viewModel != null) {
                            // read viewModel.cameraConnectStatus
                            viewModelCameraConnectStatus1 = viewModel.cameraConnectStatus;
                        }
                        updateRegistration(9, viewModelCameraConnectStatus1);

                    // A null status matches neither CONNECTING nor CONNECTFAILED, so both the
                    // loading view and the failure view become GONE.
                    if (viewModelCameraConnectStatus1 != null) {
                        // read viewModel.cameraConnectStatus.get()
                        viewModelCameraConnectStatus = viewModelCameraConnectStatus1.get();
                    }


                    // read viewModel.cameraConnectStatus == CameraConnectStatus.CONNECTING
                    viewModelCameraConnectStatusConnecting = (viewModelCameraConnectStatus) == (CameraConnectStatus.CONNECTING);
                    // read viewModel.cameraConnectStatus == CameraConnectStatus.CONNECTFAILED
                    viewModelCameraConnectStatusConnectfailed = (viewModelCameraConnectStatus) == (CameraConnectStatus.CONNECTFAILED);
                if((dirtyFlags & 0xe00L) != 0) {
                    if(viewModelCameraConnectStatusConnecting) {
                            dirtyFlags |= 0x2000L;
                    }
                    else {
                            dirtyFlags |= 0x1000L;
                    }
                }
                if((dirtyFlags & 0xe00L) != 0) {
                    if(viewModelCameraConnectStatusConnectfailed) {
                            dirtyFlags |= 0x800000000L;
                    }
                    else {
                            dirtyFlags |= 0x400000000L;
                    }
                }


                    // read viewModel.cameraConnectStatus == CameraConnectStatus.CONNECTING ? View.VISIBLE : View.GONE
                    viewModelCameraConnectStatusConnectingViewVISIBLEViewGONE = ((viewModelCameraConnectStatusConnecting) ? (View.VISIBLE) : (View.GONE));
                    // read viewModel.cameraConnectStatus == CameraConnectStatus.CONNECTFAILED ? View.VISIBLE : View.GONE
                    viewModelCameraConnectStatusConnectfailedViewVISIBLEViewGONE = ((viewModelCameraConnectStatusConnectfailed) ? (View.VISIBLE) : (View.GONE));
            }
        }
        // The two views are exclusive: loading shows only for CONNECTING, mboundView8 only for
        // CONNECTFAILED, and any other status hides both.
        if ((dirtyFlags & 0xe00L) != 0) {

            this.loading.setVisibility(viewModelCameraConnectStatusConnectingViewVISIBLEViewGONE);
            this.mboundView8.setVisibility(viewModelCameraConnectStatusConnectfailedViewVISIBLEViewGONE);
        }
        if ((dirtyFlags & 0xd00L) != 0) {

            // Loads the screenshot path into mboundView10. The path can be null when the field or
            // the view model is null.
            me.goldze.mvvmhabit.binding.viewadapter.image.ViewAdapter.setImageUri(this.mboundView10, viewModelScreenshotPath, 0);
        }
        // Bit 0x800 is set only by invalidateAll, so the grey filter is applied on the first pass
        // and after each full invalidation, never for a single field change.
        if ((dirtyFlags & 0x800L) != 0) {

            cn.renvotra.app.call.binding.ViewAdapter.applyFilter(this.cover, "grey");
        }
        // The cover image reloads only on a URL change or a new view model.
        if ((dirtyFlags & 0xc02L) != 0) {

            me.goldze.mvvmhabit.binding.viewadapter.image.ViewAdapter.setImageUri(this.cover, viewModelCoverUrl, 0);
        }
        // One device name feeds two text views, which keeps them equal after every pass.
        if ((dirtyFlags & 0xc40L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView12, viewModelDeviceName);
            TextViewBindingAdapter.setText(this.mboundView3, viewModelDeviceName);
        }
        if ((dirtyFlags & 0xc20L) != 0) {

            TextViewBindingAdapter.setText(this.mboundView13, viewModelGroupName);
            TextViewBindingAdapter.setText(this.mboundView9, viewModelGroupName);
        }
        // All click handlers are rebound together on a new view model. Two pairs share one
        // command: backOnFullscreen and fullScreen both use switchFullScreenCommand, and
        // mboundView25 and talkback both use talkbackCommand.
        if ((dirtyFlags & 0xc00L) != 0) {

            ViewAdapter.onClickCommand(this.back, viewModelBackClickCommand, false);
            ViewAdapter.onClickCommand(this.backOnFullscreen, viewModelSwitchFullScreenCommand, false);
            ViewAdapter.onClickCommand(this.closeDoor, viewModelCloseDoorCommand, false);
            ViewAdapter.onClickCommand(this.fullScreen, viewModelSwitchFullScreenCommand, false);
            ViewAdapter.onClickCommand(this.mboundView25, viewModelTalkbackCommand, false);
            ViewAdapter.onClickCommand(this.mboundView4, viewModelShowInfoCommand, false);
            // mboundView5, the layout around the video area, gets clickScreenCommand, so a tap on
            // that area runs that command.
            ViewAdapter.onClickCommand(this.mboundView5, viewModelClickScreenCommand, false);
            ViewAdapter.onClickCommand(this.openDoor, viewModelOpenDoorCommand, false);
            ViewAdapter.onClickCommand(this.screenRecord, viewModelScreenRecordCommand, false);
            ViewAdapter.onClickCommand(this.screenShot, viewModelScreenShotCommand, false);
            ViewAdapter.onClickCommand(this.talkback, viewModelTalkbackCommand, false);
            ViewAdapter.onClickCommand(this.volume, viewModelSwitchAudioCommand, false);
        }
        // mboundView14 shows only while recording. Its text comes from a separate block, so each
        // of the two can change without the other.
        if ((dirtyFlags & 0xc01L) != 0) {

            this.mboundView14.setVisibility(viewModelIsVideoRecordingViewVISIBLEViewGONE);
            this.screenRecord.setImageResource(viewModelIsVideoRecordingMipmapEditIcoVideoOnMipmapEditIcoVideoOff);
        }
        if ((dirtyFlags & 0xc80L) != 0) {

            // mboundView24 and mboundView26 share one visibility value, so both show or hide
            // together with isCalling.
            this.mboundView24.setVisibility(viewModelIsCallingViewVISIBLEViewGONE);
            this.mboundView25.setImageResource(viewModelIsCallingMipmapEditVoiceOnMipmapEditVoiceOffS);
            this.mboundView26.setVisibility(viewModelIsCallingViewVISIBLEViewGONE);
            this.talkback.setImageResource(viewModelIsCallingMipmapEditVoiceOnMipmapEditVoiceOff);
        }
        // Landscape hides mboundView1 and mboundView9 and shows mboundView11, rightToolbar and
        // backOnFullscreen. Portrait does the reverse and restores the top and bottom padding.
        if ((dirtyFlags & 0xc10L) != 0) {

            this.backOnFullscreen.setVisibility(viewModelIsLandscapeViewVISIBLEViewGONE);
            ViewBindingAdapter.setPaddingTop(this.mboundView0, mboundView0PaddingTop);
            this.mboundView1.setVisibility(viewModelIsLandscapeViewGONEViewVISIBLE);
            this.mboundView11.setVisibility(viewModelIsLandscapeViewVISIBLEViewGONE);
            ViewBindingAdapter.setPaddingBottom(this.mboundView5, mboundView5PaddingBottom);
            this.mboundView9.setVisibility(viewModelIsLandscapeViewGONEViewVISIBLE);
            this.rightToolbar.setVisibility(viewModelIsLandscapeViewVISIBLEViewGONE);
            // Left and right get the same value, so the toolbar stays centred in both
            // orientations.
            ViewBindingAdapter.setPaddingLeft(this.toolbar, toolbarPaddingHorizontal);
            ViewBindingAdapter.setPaddingRight(this.toolbar, toolbarPaddingHorizontal);
        }
        if ((dirtyFlags & 0xc04L) != 0) {

            // The icon is set from a resource id chosen in the isAudioOn block. When the flag is
            // null it falls back to the off icon.
            this.volume.setImageResource(viewModelIsAudioOnMipmapEditIcoVolumeOnMipmapEditIcoVolumeOff);
        }
        if ((dirtyFlags & 0xc08L) != 0) {

            // The same view also gets its visibility from the 0xc01 block. A text change alone
            // does not show a hidden label.
            TextViewBindingAdapter.setText(this.mboundView14, viewModelRecordTimeLabel);
        }
    }
    // bits 0-9: observable fields of the view model, bit 10: viewModel, bit 11: initial binding
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
