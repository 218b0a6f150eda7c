/*
 * Wraps the platform web view: plain loads carry a shared header map, page start and finish reach
 * a registered listener before the app's clients, and a file field opens the system content
 * picker. The wrappers read the listener and activity fields only when a callback fires, and the
 * activity must be registered before a page asks for a file, since the chooser is started from it.
 * A chooser keeps the page's callback until the activity passes its result to the result method,
 * which answers once and clears it.
 */
package com.cylefen.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * The web view of the main screen: tells its listener when a page starts and finishes,
 * sends the headers it is given, opens a chooser for a page's file field.
 */
public class AdvancedWebView extends WebView {

    /**
     * The request code of the file chooser.
     */
    static final int FILE_CHOOSER_REQUEST = 1;

    /**
     * The listener of the web view's pages.
     */
    public interface a {
        void a(String url, Bitmap favicon);

        void a(String url);

        void a(int errorCode, String description, String failingUrl);

        void a(String url, String userAgent, String contentDisposition, long contentLength, String mimetype, String encoding);

        void b(String url);
    }

    /**
     * Read by loadUrl on every call; putting a name again replaces its value rather than sending
     * it twice.
     */
    private final Map<String, String> headers = new HashMap<String, String>();
    private Activity activity;
    private a listener;
    /**
     * Set when a chooser opens and cleared once a result is handed over, so it is non-null only
     * while a page waits for a file.
     */
    private ValueCallback<Uri[]> fileCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers the listener, and the activity that starts the file chooser.
     *
     * @param activity the activity
     * @param listener the listener
     */
    public void a(Activity activity, a listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Adds a header that every later load sends.
     *
     * @param name  the name
     * @param value the value
     */
    public void a(String name, String value) {
        headers.put(name, value);
    }

    /**
     * Hands the chosen file, or nothing when cancelled, to the page that waits for it.
     *
     * @param requestCode the request code
     * @param resultCode  the result code
     * @param intent      the result
     */
    public void a(int requestCode, int resultCode, Intent intent) {
        // Another request code, or no page waiting, leaves the result untouched and calls nothing.
        if (requestCode != FILE_CHOOSER_REQUEST || fileCallback == null) {
            return;
        }
        Uri[] chosen = null;
        // Only a successful result with a data URI yields a file; RESULT_CANCELED, a null intent
        // or an intent without data give null, which tells the page nothing was chosen.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            chosen = new Uri[]{intent.getData()};
        }
        fileCallback.onReceiveValue(chosen);
        fileCallback = null;
    }

    /**
     * Goes back in the web history.
     *
     * @return true when there is no history to go back in
     */
    public boolean c() {
        // The result is inverted: false means it stepped back, true means the history is empty and
        // the caller must handle back itself.
        if (canGoBack()) {
            goBack();
            return false;
        }
        return true;
    }

    /**
     * Releases the web view.
     */
    public void b() {
        destroy();
    }

    @Override
    public void loadUrl(String url) {
        // Routes plain loads through the header map, so a header added later applies to the next
        // load; an empty map adds none.
        super.loadUrl(url, headers);
    }

    @Override
    public void setWebViewClient(final WebViewClient client) {
        // The given client is not installed itself; only these four callbacks reach it, and every
        // other WebViewClient callback gets the base class behaviour.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The listener is told first, and a missing one is skipped, so pages still load
                // before registration.
                if (listener != null) {
                    listener.a(url, favicon);
                }
                client.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (listener != null) {
                    listener.a(url);
                }
                client.onPageFinished(view, url);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                client.onLoadResource(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return client.shouldOverrideUrlLoading(view, url);
            }
        });
    }

    @Override
    public void setWebChromeClient(final WebChromeClient client) {
        // Likewise only alerts and permission requests reach the given client; file choosers are
        // handled here and never passed on.
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return client.onJsAlert(view, url, message, result);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                client.onPermissionRequest(request);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                fileCallback = callback;
                Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
                chooser.addCategory(Intent.CATEGORY_OPENABLE);
                // Any file type is offered and the params are not read, so null params are
                // accepted.
                chooser.setType("*/*");
                activity.startActivityForResult(chooser, FILE_CHOOSER_REQUEST);
                // true tells the web view the callback is kept and will be answered later through
                // the result method.
                return true;
            }
        });
    }
}
