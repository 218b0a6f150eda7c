/*
 * Stand-in for a Google Analytics tracker (an outside service) under its shrunk name:
 * keeps the screen name and "sends" each hit by writing it, with that screen name, to the Android log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class g {

    private String screenName;

    public void a(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only logs the hit, whereas the real tracker sends it to Google Analytics.
     */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new HashMap<String, String>(hit);
        sent.put("&cd", screenName);
        Log.i("GoogleAnalytics", sent.toString());
    }
}
