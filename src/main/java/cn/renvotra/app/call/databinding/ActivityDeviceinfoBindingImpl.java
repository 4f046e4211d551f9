/*
 * Implements the device info binding. The view model, its device field and its deviceType field
 * each set a dirty bit, and executeBindings reads and applies only what those bits reach. The
 * device bit refreshes the name, serial and group texts, and the deviceType bit refreshes the type
 * text. The view-model and invalidate bits refresh everything, including the two click commands.
 * Field listeners are re-registered on each pass, so they follow the current view model's
 * observables.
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

import cn.renvotra.app.call.data.entity.DeviceDto;
import cn.renvotra.app.call.ui.deviceinfo.DeviceInfoViewModel;

import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.binding.viewadapter.view.ViewAdapter;

/**
 * Binds DeviceInfoViewModel to activity_deviceinfo: the device's name, serial, group and type
 * label, the back button and the delete button. Dirty bits: 0x1 device, 0x2 deviceType, 0x4 a new
 * view model, 0x8 full rebind.
 */
public class ActivityDeviceinfoBindingImpl extends ActivityDeviceinfoBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * No id-only views: all seven views are bound, in slots 0 to 6.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;

    @NonNull
    private final LinearLayout mboundView0;
    @NonNull
    private final TextView mboundView2;
    @NonNull
    private final TextView mboundView3;
    @NonNull
    private final TextView mboundView4;
    @NonNull
    private final TextView mboundView5;
    @NonNull
    private final TextView mboundView6;

    public ActivityDeviceinfoBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Seven slots: the root at 0, navIco at 1 and the texts at 2 to 6.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private ActivityDeviceinfoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Two observed fields, with local ids 0 and 1.
        super(bindingComponent, root, 2
            , (ImageView) bindings[1]
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView2 = (TextView) bindings[2];
        this.mboundView2.setTag(null);
        this.mboundView3 = (TextView) bindings[3];
        this.mboundView3.setTag(null);
        this.mboundView4 = (TextView) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView5 = (TextView) bindings[5];
        this.mboundView5.setTag(null);
        this.mboundView6 = (TextView) bindings[6];
        this.mboundView6.setTag(null);
        this.navIco.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x8, which every mask below contains, so one full pass rebinds all
                // views.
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
        // 1: viewModel
        if (1 == variableId) {
            setViewModel((DeviceInfoViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable DeviceInfoViewModel ViewModel) {
        this.mViewModel = ViewModel;
        synchronized(this) {
            // 0x4 is in the masks 0xc, 0xd and 0xe, so a new view model refreshes all texts and
            // commands.
            mDirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId 0 is viewModel.device, 1 viewModel.deviceType; fieldId 0 is a whole change.
        if (fieldId == 0 && (localFieldId == 0 || localFieldId == 1)) {
            synchronized(this) {
                    // For example, a new DeviceDto set into viewModel.device sets 0x1, which of
                    // the narrow masks only 0xd picks up, refreshing the name, serial and group
                    // texts.
                    mDirtyFlags |= 1L << localFieldId;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Take and clear under the lock; changes arriving later set new bits for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        String viewModelDeviceDeviceName = null;
        String viewModelDeviceDeviceSerial = null;
        String viewModelDeviceGroupName = null;
        String viewModelDeviceTypeGet = null;
        BindingCommand viewModelExitCommand = null;
        BindingCommand viewModelDeleteCommand = null;
        DeviceInfoViewModel viewModel = mViewModel;

        if ((dirtyFlags & 0xfL) != 0) {
            // Commands aren't observed, so they are read only for a new view model or a full
            // rebind.
            if ((dirtyFlags & 0xcL) != 0 && viewModel != null) {
                viewModelExitCommand = viewModel.exitCommand;
                viewModelDeleteCommand = viewModel.deleteCommand;
            }
            if ((dirtyFlags & 0xdL) != 0) {
                // Re-registers listener 0 on the current device field; with a null view model the
                // registration is dropped.
                ObservableField<DeviceDto> viewModelDevice = viewModel != null ? viewModel.device : null;
                updateRegistration(0, viewModelDevice);
                DeviceDto viewModelDeviceGet = viewModelDevice != null ? viewModelDevice.get() : null;
                // A null device leaves all three texts null, so the views are cleared rather than
                // showing bare prefixes.
                if (viewModelDeviceGet != null) {
                    // read viewModel.device.get().deviceName, deviceSerial and groupName
                    viewModelDeviceDeviceName = viewModelDeviceGet.getDeviceName();
                    // String concatenation writes a null serial or group as the text null after
                    // the prefix.
                    viewModelDeviceDeviceSerial = "序列号: " + viewModelDeviceGet.getDeviceSerial();
                    viewModelDeviceGroupName = "分组: " + viewModelDeviceGet.getGroupName();
                }
            }
            if ((dirtyFlags & 0xeL) != 0) {
                ObservableField<String> viewModelDeviceType = viewModel != null ? viewModel.deviceType : null;
                updateRegistration(1, viewModelDeviceType);
                // Unlike the device texts, the prefix is added whenever the field exists, even if
                // its value is null.
                if (viewModelDeviceType != null) {
                    // read "类型: " + viewModel.deviceType.get()
                    viewModelDeviceTypeGet = "类型: " + viewModelDeviceType.get();
                }
            }
        }
        // Each apply block uses its read block's mask, so a view changes only when its source did.
        if ((dirtyFlags & 0xcL) != 0) {
            ViewAdapter.onClickCommand(this.navIco, viewModelExitCommand, false);
            ViewAdapter.onClickCommand(this.mboundView6, viewModelDeleteCommand, false);
        }
        if ((dirtyFlags & 0xdL) != 0) {
            TextViewBindingAdapter.setText(this.mboundView2, viewModelDeviceDeviceName);
            TextViewBindingAdapter.setText(this.mboundView3, viewModelDeviceDeviceSerial);
            TextViewBindingAdapter.setText(this.mboundView4, viewModelDeviceGroupName);
        }
        if ((dirtyFlags & 0xeL) != 0) {
            TextViewBindingAdapter.setText(this.mboundView5, viewModelDeviceTypeGet);
        }
    }
    /**
     * Starts as all ones. The constructor's invalidateAll then replaces this with 0x8.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
