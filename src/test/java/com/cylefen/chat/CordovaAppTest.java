/*
 * Robolectric tests of the CordovaApp launch activity and its helpers: launch setup and the
 * analytics screen view, the consent and device-registration posts, the logout redirect, the login
 * button, keyboard hiding, the device model name and the MAC lookup with its fallback. start and
 * web are shared with AdvancedWebViewTest, and the PostingWebView shadow records what the app
 * posts so the tests can compare the url and form body.
 */
package com.cylefen.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class CordovaAppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * setup runs create, start and resume, so the web view and its clients exist before a test
     * touches them.
     */
    static CordovaApp start() {
        return Robolectric.buildActivity(CordovaApp.class).setup().get();
    }

    static PostingWebView web(CordovaApp activity) {
        return Shadow.extract(activity.findViewById(R.id.webview01));
    }

    /**
     * Gives the wifi manager a connection whose info reports the given MAC; null makes it report
     * none.
     */
    private void wifiMac(String mac) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress(mac);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    @Test
    public void launcherShowsMainKeepsScreenOnAndSendsHome() {
        // Resolving by package checks that the manifest makes CordovaApp the launcher activity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.cylefen.chat");
        assertEquals(CordovaApp.class.getName(), launch.getComponent().getClassName());
        CordovaApp activity = Robolectric.buildActivity(CordovaApp.class, launch).setup().get();

        assertTrue(activity.findViewById(R.id.webview01) instanceof AdvancedWebView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The expected string is the logging stub's HashMap printout, so its key order follows
        // HashMap's ordering, not the order of insertion.
        assertEquals("{&t=screenview, &cd=Home}", ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg);
    }

    @Test
    public void firstStartPostsConsentPage() {
        // With no consent stored, only the version is posted, to the consent page.
        PostingWebView webView = web(start());
        assertEquals("https://www.portal.example/AppAndroid_consent.php", webView.postedUrl);
        assertEquals("&version=1.49", webView.postedData);
    }

    @Test
    public void consentFromPageStoresItAndRegistersDevice() {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 1");
        // Every device value is seeded before start, since the registration body is built from
        // them.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
        shadowOf(AccountManager.get(app)).addAccount(new Account("Jean", "com.example"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("jean@mail.example", "com.example"));
        wifiMac("11:22:33:44:55:66");
        CordovaApp activity = start();
        PostingWebView webView = web(activity);

        ((CordovaApp.ConsentBridge) webView.getJavascriptInterface("AndroidFunction")).consent("ok");
        shadowOf(Looper.getMainLooper()).idle();

        // getPreferences names its file after the activity's class, the same CordovaApp file that
        // startWithConsentStoredRegistersAtOnce writes.
        assertEquals("on", activity.getPreferences(Context.MODE_PRIVATE).getString("consent", ""));
        assertEquals("https://www.portal.example/android/index.php", webView.postedUrl);
        // Only the second, email-like account name is sent, with @ encoded as %40; a missing
        // number is written as the text null, and spaces in the device name become %20.
        assertEquals("&version=1.49&getid=abc123&getmac=11:22:33:44:55:66&account_email=jean%40mail.example"
                + "&number=null&deviceName=Acme%20Phone%201", webView.postedData);
        // After registration, loads the client makes itself send X-Requested-With with an empty
        // value.
        webView.getWebViewClient().shouldOverrideUrlLoading((WebView) activity.findViewById(R.id.webview01), "https://www.portal.example/chat.php");
        assertEquals("", webView.getLastAdditionalHttpHeaders().get("X-Requested-With"));
    }

    @Test
    public void startWithConsentStoredRegistersAtOnce() {
        app.getSharedPreferences("CordovaApp", Context.MODE_PRIVATE).edit().putString("consent", "on").commit();
        PostingWebView webView = web(start());
        assertEquals("https://www.portal.example/android/index.php", webView.postedUrl);
        // With no accounts, the email field is sent as N.
        assertTrue(webView.postedData.contains("&account_email=N&"));
    }

    @Test
    public void logoutPageOpensLogin() {
        CordovaApp activity = start();
        // The logout url is acted on when the page finishes, not when it is requested.
        web(activity).getWebViewClient().onPageFinished((WebView) activity.findViewById(R.id.webview01),
                "https://www.portal.example/android/index.php?logout");
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginButtonGoesBackIntoApp() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button button = login.findViewById(R.id.connexion);
        assertEquals("Connexion", button.getText().toString());
        button.performClick();
        assertEquals(CordovaApp.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void keyboardHiddenByTapWhenShownAndByEnter() {
        CordovaApp activity = start();
        View webView = activity.findViewById(R.id.webview01);
        View root = webView.getRootView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Enter with nothing focused must not throw; this runs before any focus is set.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER)); // no view has focus
        shadowOf(activity).setCurrentFocus(webView);

        imm.showSoftInput(webView, 0);
        int height = root.getHeight();
        root.layout(0, 0, root.getWidth(), height * 2); // the visible frame is now half the root view
        // Runs the keyboard listener: with the root at 2h and the frame at h, h > 2h/4, so the
        // keyboard counts as shown.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("yes", activity.keyboardState);
        // A tap, down then up, while the keyboard is shown hides it.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(shadowOf(imm).isSoftInputVisible());
        // Restoring the height leaves nothing covered, so the listener flips back to hidden.
        root.layout(0, 0, root.getWidth(), height);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("no", activity.keyboardState);

        imm.showSoftInput(webView, 0);
        // Releasing Enter hides the keyboard even without a tap.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void deviceModelNamesMakerOnce() {
        // A model that already starts with the maker's name is not prefixed again, and the maker
        // is capitalized.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("samsung SM-G930F");
        CordovaApp activity = start();
        assertEquals("Samsung SM-G930F", activity.getDeviceModel());
        // The model is read from Build on each call, so values changed after start show up at
        // once.
        ShadowBuild.setManufacturer("lge");
        ShadowBuild.setModel("Nexus 5");
        assertEquals("Lge Nexus 5", activity.getDeviceModel());
    }

    @Test
    public void macFallsBackToNetworkInterfaceWhenWifiHidesIt() {
        CordovaApp activity = start();
        // With this wifi value the result is whatever DeviceIds gives for any interface, which may
        // be empty on the test machine, hence the optional pattern.
        wifiMac("02:00:00:00:00:00");
        String mac = activity.getMacAddr2(activity);
        assertEquals(DeviceIds.getMacAddress(null), mac);
        assertTrue(mac, mac.matches("([0-9A-F]{2}(:[0-9A-F]{2})+)?"));
        wifiMac(null);
        // With no wifi MAC at all the method returns 0 and does not fall back.
        assertEquals("0", activity.getMacAddr2(activity));
        assertEquals("", DeviceIds.getMacAddress("no-such-interface"));
    }
}
