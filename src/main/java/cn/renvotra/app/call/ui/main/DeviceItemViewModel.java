/*
 * Wraps one device DTO as a list row and forwards row taps and info taps to the owning
 * MainViewModel. The offline and cover flags are computed once in the constructor, so a row only
 * reflects a changed DTO when a new item view model replaces it.
 */
package cn.renvotra.app.call.ui.main;

import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.entity.DeviceDto;

import me.goldze.mvvmhabit.base.ItemViewModel;
import me.goldze.mvvmhabit.binding.command.BindingAction;
import me.goldze.mvvmhabit.binding.command.BindingCommand;
import me.goldze.mvvmhabit.utils.StringUtils;

public class DeviceItemViewModel extends ItemViewModel<MainViewModel> {

    public ObservableField<DeviceDto> entity = new ObservableField<>();
    public ObservableField<Boolean> isOffline = new ObservableField<>(false);
    public ObservableField<Boolean> hasCover = new ObservableField<>(true);

    public DeviceItemViewModel(MainViewModel viewModel, DeviceDto dto) {
        super(viewModel);
        entity.set(dto);
        // A null online value does not count as offline. Only an explicit false marks the row
        // offline.
        isOffline.set(dto.getOnline() != null && !dto.getOnline());
        // A cover made only of whitespace counts as no cover.
        hasCover.set(!StringUtils.isTrimEmpty(dto.getCover()));
    }

    //设置条目的点击事件
    public BindingCommand itemClick = new BindingCommand(new BindingAction() {
        @Override
        public void call() {
            viewModel.openDevice(entity.get());
        }
    });

    public BindingCommand showInfoCommand = new BindingCommand(() -> viewModel.openDeviceInfo(entity.get()));
}
