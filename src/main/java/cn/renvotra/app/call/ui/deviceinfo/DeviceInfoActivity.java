/*
 * Shows one device's details and lets the user delete it after confirming. The serial comes from
 * the launching intent's extras and is handed to the view model, which looks the device up. The
 * delete button raises an event that this screen answers with a confirmation dialog, and only a
 * positive answer starts the deletion.
 */
package cn.renvotra.app.call.ui.deviceinfo;

import android.os.Bundle;

import cn.renvotra.app.call.R;
import cn.renvotra.app.call.databinding.ActivityDeviceinfoBinding;
import cn.renvotra.app.call.utils.Utils;

import me.goldze.mvvmhabit.base.BaseActivity;
import me.goldze.mvvmhabit.utils.MaterialDialogUtils;

public class DeviceInfoActivity extends BaseActivity<ActivityDeviceinfoBinding, DeviceInfoViewModel> {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this,0);
        viewModel.uc.deleteDevice.observe(this, o -> {
            MaterialDialogUtils.showBasicDialog(this, "删除设备", "确定要删除这个设备吗?")
                    .onPositive((dialog, which) -> viewModel.deleteDevice())
                    .build().show();
        });
    }

    @Override
    public void initData() {
        Bundle bundle = getIntent().getExtras();
        viewModel.initData(bundle.getString("deviceSerial"));
    }

    @Override
    public int initContentView(Bundle savedInstanceState) {
        return R.layout.activity_deviceinfo;
    }

    @Override
    public int initVariableId() {
        return 1;
    }

}
