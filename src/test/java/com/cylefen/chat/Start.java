/*
 * Launches whichever activity the manifest's launch intent names, loaded by class name, so it
 * follows manifest changes without edits, and prints the posted url and body and each logged
 * analytics hit. It asserts nothing, so it fails only if resolving the launcher or starting it
 * throws.
 */
package com.cylefen.chat;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app from its launcher intent, as Android does, and prints what it posted and the analytics hit it sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.cylefen.chat");
        // asSubclass throws ClassCastException if the named launcher class is not an Activity.
        Class<? extends android.app.Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(android.app.Activity.class);
        android.app.Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Extraction works only because @Config installs PostingWebView, and the launched activity
        // must contain the webview01 view.
        PostingWebView webView = Shadow.extract(activity.findViewById(R.id.webview01));
        System.out.println("Started " + activity.getClass().getName());
        System.out.println("Posted to " + webView.postedUrl + ": " + webView.postedData);
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("GoogleAnalytics")) {
            System.out.println("Analytics hit: " + hit.msg);
        }
    }
}
