/*
 * Wraps one group DTO as a tab in the group strip. It exposes a darker text colour for the current
 * group and a shortened name. Tapping a tab asks MainViewModel to reload devices for that group's
 * index without rebuilding the strip.
 */
package cn.renvotra.app.call.ui.main;

import android.graphics.Color;

import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.entity.GroupDto;

import me.goldze.mvvmhabit.base.ItemViewModel;
import me.goldze.mvvmhabit.binding.command.BindingCommand;

public class GroupItemViewModel extends ItemViewModel<MainViewModel> {


    public ObservableField<GroupDto> entity = new ObservableField<>();

    public GroupItemViewModel(MainViewModel viewModel, GroupDto dto) {
        super(viewModel);
        entity.set(dto);
    }

    //设置条目的点击事件
    public BindingCommand itemClick = new BindingCommand(() -> viewModel.reloadDevice(entity.get().getIndex(), entity.get().getName(), false));

    public int getColor() {
        // The colour is read from the DTO's current flag on each call. A change shows only when
        // the item is rebound, which MainViewModel does by replacing the item.
        return Color.parseColor(this.entity.get().isCurrent()
                ? "#333333"
                : "#666666");
    }

    public String getGroupName() {
        // Names longer than five characters are cut to the first five plus "..". For example, a
        // seven-character name shows five characters followed by two dots.
        return this.entity.get().getName().length() > 5
                ? this.entity.get().getName().substring(0, 5) + ".."
                : entity.get().getName();
    }


}
