/*
 * Holds the device shown on the details screen, its readable type label, and the delete flow.
 * initData must run first: it fills device from the repository by serial and picks the label, and
 * deleteDevice later reads the serial back from device. Deletion takes two steps: deleteCommand
 * only fires uc.deleteDevice so the screen can ask for confirmation, and the screen then calls
 * deleteDevice.
 */
package cn.renvotra.app.call.ui.deviceinfo;

import android.app.Application;

import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.AppRepository;
import cn.renvotra.app.call.data.entity.DeviceDto;
import cn.renvotra.app.call.utils.ApiUtils;
import cn.renvotra.app.call.utils.AppMessage;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.bus.Messenger;
import me.goldze.mvvmhabit.bus.event.SingleLiveEvent;
import me.goldze.mvvmhabit.utils.ToastUtils;

public class DeviceInfoViewModel extends BaseViewModel<AppRepository> {

    public ObservableField<DeviceDto> device = new ObservableField<>();
    public ObservableField<String> deviceType = new ObservableField<>();

    /**
     * Events the view observes; deleteDevice carries no data and only asks the screen to confirm.
     */
    public UIChangeObservable uc = new UIChangeObservable();

    public BindingCommand exitCommand = new BindingCommand(() -> {
        finish();
    });

    public BindingCommand deleteCommand = new BindingCommand(() -> {
        uc.deleteDevice.call();
    });

    public class UIChangeObservable {
        public SingleLiveEvent deleteDevice = new SingleLiveEvent<Void>();
    }

    public DeviceInfoViewModel(Application application) {
        super(application, AppRepository.getInstance());
    }


    public void initData(String serial) {
        DeviceDto dto = model.getDeviceDto(serial);
        device.set(dto);

        // The array index is the numeric device type, so type 3 gives 高位视频桩 and type 0 gives the
        // empty first entry; a missing device, a null type or a type of 6 or more falls back to
        // 其他设备.
        String[] types = {"", "出入口相机","低位视频桩","高位视频桩","车道相机","可视对讲"};
        if (dto == null || dto.getDeviceType()==null || dto.getDeviceType()>=6)
            deviceType.set("其他设备");
        else
            deviceType.set(types[dto.getDeviceType()]);
    }

    public void deleteDevice() {
        // Relies on initData having set a non-null device. Only code 200 counts as success;
        // DELETE_DEVICE is broadcast before the screen closes, any other code shows the server
        // message, and a failed request says so.
        model.deleteDevice(device.get().getDeviceSerial())
                .subscribe(baseResponse -> {
                    if (baseResponse.getCode() == 200) {
                        ToastUtils.showShort("删除成功");
                        Messenger.getDefault().sendNoMsg(AppMessage.DELETE_DEVICE);
                        finish();
                    }
                    else ToastUtils.showShort(baseResponse.getMsg());
                }, ApiUtils::showRequestFailed);

    }
}
