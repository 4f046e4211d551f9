/*
 * A single abstract method, so Java and Kotlin callers can pass a lambda.
 */
package com.brirolin.base.toolkit.functions;

/**
 * A notification without a value.
 */
public interface Observer {
    void onChanged();
}
