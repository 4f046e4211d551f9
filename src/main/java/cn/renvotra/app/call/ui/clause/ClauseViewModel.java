/*
 * Holds the page title that ClauseActivity sets and an exit command that finishes the screen; it
 * makes no repository calls.
 */
package cn.renvotra.app.call.ui.clause;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableField;

import cn.renvotra.app.call.data.AppRepository;

import me.goldze.mvvmhabit.base.BaseViewModel;
import me.goldze.mvvmhabit.binding.command.BindingCommand;

public class ClauseViewModel extends BaseViewModel<AppRepository> {

    /**
     * Stays empty until initData picks the title from the type extra.
     */
    public ObservableField<String> title = new ObservableField<>("");

    public BindingCommand exitCommand = new BindingCommand(() -> finish());

    public ClauseViewModel(@NonNull Application application) {
        super(application);
    }
}
