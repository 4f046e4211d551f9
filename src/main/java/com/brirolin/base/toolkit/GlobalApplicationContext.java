/*
 * A single static field with no locking. application() returns null until setApplication runs, and
 * a later call replaces the value.
 */
package com.brirolin.base.toolkit;

import android.app.Application;

/**
 * Holds the application for code that has no context of its own. Set once at start-up.
 */
public class GlobalApplicationContext {

    private static Application application;

    public static Application application() {
        return application;
    }

    public static void setApplication(Application application) {
        GlobalApplicationContext.application = application;
    }
}
