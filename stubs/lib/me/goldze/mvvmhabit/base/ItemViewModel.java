/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * the view model of one list row, holding the screen's view model it reports to.
 */
package me.goldze.mvvmhabit.base;

import androidx.annotation.NonNull;

public class ItemViewModel<VM extends BaseViewModel> {
    protected VM viewModel;

    public ItemViewModel(@NonNull VM viewModel) {
        this.viewModel = viewModel;
    }
}
