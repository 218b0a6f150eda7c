/*
 * Robolectric tests of the main screen's web view once CordovaApp has set it up: which urls stay
 * in the view, the unset page, the loading dialog, alerts, camera permission, the back key, the
 * file chooser and release on destroy. Each test gets a fresh activity from CordovaAppTest.start
 * and drives the clients that the PostingWebView shadow captured, so calls pass through
 * AdvancedWebView's wrappers to the app's own clients.
 */
package com.cylefen.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class AdvancedWebViewTest {

    /**
     * JUnit makes a new instance for each test, so these fields give every test its own activity
     * and no state is shared.
     */
    private final CordovaApp activity = CordovaAppTest.start();
    private final WebView webView = activity.findViewById(R.id.webview01);
    private final PostingWebView shadow = CordovaAppTest.web(activity);
    /**
     * This is the wrapper AdvancedWebView installed, so calling it also notifies the registered
     * listener.
     */
    private final WebViewClient client = shadow.getWebViewClient();

    /**
     * Asserts the app claimed the url, then reports where it went: the action and data of a
     * started intent if there is one, otherwise the url last loaded in the view.
     */
    private String opened(String url) {
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "web view " + shadow.getLastLoadedUrl() : intent.getAction() + " " + intent.getData();
    }

    @Test
    public void ownSitesLoadInWebViewOthersInBrowser() {
        // Only the client hosting site stays in the view; the messenger site, a host that merely
        // begins with the portal's name and unknown hosts, over http or https, all go out as
        // ACTION_VIEW intents.
        assertEquals("web view https://client.hosting.example/a", opened("https://client.hosting.example/a"));
        assertEquals(Intent.ACTION_VIEW + " http://chat.messenger.example/b", opened("http://chat.messenger.example/b"));
        assertEquals(Intent.ACTION_VIEW + " https://www.portal.example.other.example/", opened("https://www.portal.example.other.example/"));
        assertEquals(Intent.ACTION_VIEW + " https://other.example/c", opened("https://other.example/c"));
        assertEquals(Intent.ACTION_VIEW + " http://other.example/d", opened("http://other.example/d"));
    }

    @Test
    public void unsetClearsLoginAndOpensLoginScreen() {
        activity.getSharedPreferences("myloginapp", Context.MODE_PRIVATE).edit().putString("user", "jean").commit();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.portal.example/unset.php"));
        // The whole preference file is emptied, not only the user key.
        assertTrue(activity.getSharedPreferences("myloginapp", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pageLoadHidesViewAndShowsDialogUntilFinished() {
        client.onPageStarted(webView, "https://www.portal.example/", null);
        assertEquals(View.INVISIBLE, webView.getVisibility());
        client.onLoadResource(webView, "https://www.portal.example/style.css");
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Chargement...", shadowOf(dialog).getMessage().toString());
        client.onPageFinished(webView, "https://www.portal.example/");
        // Finishing the page both dismisses the dialog and makes the view visible again.
        assertFalse(dialog.isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void alertShowsNativeDialog() {
        final boolean[] confirmed = {false};
        // The receiver runs whether the result is confirmed or cancelled, so the flag shows only
        // that the app answered the page.
        JsResult result = new JsResult(r -> confirmed[0] = true);
        assertTrue(shadow.getWebChromeClient().onJsAlert(webView, "https://www.portal.example/", "Bonjour", result));
        assertEquals("Bonjour", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(confirmed[0]);
    }

    /**
     * Sends a fake camera request from the given origin and returns the answer: granted with the
     * first resource, denied, or none if the app did neither synchronously.
     */
    private String permission(String origin) {
        final String[] answer = {"none"};
        shadow.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE};
            }

            public void grant(String[] resources) {
                answer[0] = "granted " + resources[0];
            }

            public void deny() {
                answer[0] = "denied";
            }
        });
        return answer[0];
    }

    @Test
    public void cameraGrantedToOwnHttpsSitesOnly() {
        // Granting needs both https and the messenger host; the same host over http is denied.
        assertEquals("granted " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, permission("https://tchat.messenger.example"));
        assertEquals("denied", permission("http://tchat.messenger.example"));
        assertEquals("denied", permission("https://other.example"));
    }

    @Test
    public void backGoesHomeWithHistoryBackInHistoryOrCloses() {
        ShadowActivity shadowActivity = shadowOf(activity);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        shadow.pushEntryToHistory("https://www.portal.example/a");
        shadow.pushEntryToHistory("https://www.portal.example/b");
        // With history, the back key is consumed and sends the user to the home screen instead of
        // stepping back.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowActivity.getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // onBackPressed, unlike the key, steps back in the web history, once.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void fileFieldOpensChooserAndHandsOnResult() {
        // Seeded with a non-null array so the final assertNull proves the cancel really delivered
        // null.
        final Uri[][] received = {{Uri.EMPTY}};
        shadow.getWebChromeClient().onShowFileChooser(webView, uris -> received[0] = uris, null);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        Uri file = Uri.parse("content://files/photo.jpg");
        // The callback fires only if the activity's onActivityResult passes the result on to the
        // web view's result method.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, received[0]);

        shadow.getWebChromeClient().onShowFileChooser(webView, uris -> received[0] = uris, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(received[0]);
    }

    @Test
    public void destroyReleasesWebView() {
        // A separate controller is built because destroying needs the lifecycle driver, which
        // start() does not return.
        ActivityController<CordovaApp> controller = Robolectric.buildActivity(CordovaApp.class).setup();
        controller.destroy();
        assertTrue(CordovaAppTest.web(controller.get()).wasDestroyCalled());
    }
}
