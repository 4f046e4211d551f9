/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * a command that layouts bind to clicks, refreshes and loads; execute runs its action.
 */
package me.goldze.mvvmhabit.binding.command;

public class BindingCommand<T> {
    private final BindingAction execute;

    /**
     * This stub takes only an action, unlike MVVMHabit's BindingCommand, which also takes
     * consumers.
     */
    public BindingCommand(BindingAction execute) {
        this.execute = execute;
    }

    public void execute() {
        if (execute != null) {
            execute.call();
        }
    }
}
