/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * the base type of the models that view models hold.
 */
package me.goldze.mvvmhabit.base;

public class BaseModel {
}
