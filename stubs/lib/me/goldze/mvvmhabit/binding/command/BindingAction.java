/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * an action without arguments, run by a BindingCommand or a Messenger registration.
 */
package me.goldze.mvvmhabit.binding.command;

public interface BindingAction {
    void call();
}
