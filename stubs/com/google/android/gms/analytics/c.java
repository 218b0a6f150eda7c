/*
 * Stand-in for Google Analytics (an outside service) under the shrunk name that Analytics calls:
 * the one instance, which hands out trackers.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class c {

    private static c instance;

    public static synchronized c a(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    /**
     * Ignores the config resource, which the real library uses to configure the tracker.
     */
    public g a(int configResId) {
        return new g();
    }
}
