/*
 * Application subclass that builds one g instance from the R.xml.global_tracker resource on first
 * request and returns that same instance afterwards.
 */
package com.cylefen.chat;

import android.app.Application;

import com.google.android.gms.analytics.c;
import com.google.android.gms.analytics.g;

/**
 * The Class Analytics.
 */
public class Analytics extends Application {

    private g tracker;

    /**
     * Gets the default {@link g}.
     *
     * @return tracker
     */
    public synchronized g getTracker() {
        // Synchronized plus this null check means the instance is created once and then reused.
        if (tracker == null) {
            c googleAnalytics = c.a(this);

            tracker = googleAnalytics.a(R.xml.global_tracker);

        }
        return tracker;
    }
}
