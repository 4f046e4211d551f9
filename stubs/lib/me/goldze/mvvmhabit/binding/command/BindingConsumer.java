/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * an action taking the message of a Messenger registration.
 */
package me.goldze.mvvmhabit.binding.command;

public interface BindingConsumer<T> {
    void call(T t);
}
