/*
 * Hosts the app's pages in an AdvancedWebView and links the native side to them. onCreate loads
 * the layout and exposes a JavaScript bridge. It then sets up the alert and permission handling,
 * the page and link handling, and the touch and keyboard listeners. After that it posts either the
 * full device details or just the version, depending on whether consent is stored. The page script
 * calls AndroidFunction.consent, which stores consent and runs registerDevice, so later launches
 * skip the consent page. keyboardState is shared by the keyboard listener, the Enter key handler
 * and the touch listener, which hides the soft keyboard after a tap.
 */
package com.cylefen.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.a.d;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.g;

import java.util.regex.Pattern;

/**
 * The Class CordovaApp.
 */
public class CordovaApp extends d implements AdvancedWebView.a {
    /**
     * Assigned in onCreate; the other methods use it without null checks, so they rely on onCreate
     * having run first.
     */
    private AdvancedWebView webView;
    /**
     * The keyboard state.
     */
    String keyboardState;
    /**
     * The context.
     */
    final Context context = this;

    public CordovaApp() {
        // Starts as "no" so a tap cannot try to hide the keyboard before the visibility listener
        // has reported it shown.
        this.keyboardState = "no";
    }

    /**
     * Hosts of the app's own sites whose pages may use the camera and microphone.
     */
    private static final String[] APP_HOSTS = {
            "www.portal.example", "www.hosting.example", "hosting.example",
            "client.hosting.example", "tchat.messenger.example", "chat.messenger.example",
            "app.hosting.example", "support.messenger.example", "www.company.example",
            "rtcmulticonnection.herokuapp.com"
    };

    /**
     * Checks whether an origin is one of the app's own https sites.
     *
     * @param origin the origin
     * @return true if the origin belongs to the app's own sites
     */
    private boolean isAppOrigin(Uri origin) {
        // Only https origins can match; a null origin, or an http origin on a listed host, returns
        // false.
        if (origin == null || !"https".equalsIgnoreCase(origin.getScheme())) {
            return false;
        }
        String host = origin.getHost();
        // Exact, case-insensitive host match, so an unlisted subdomain such as "x.hosting.example"
        // is rejected, and a null host never matches.
        for (String appHost : APP_HOSTS) {
            if (appHost.equalsIgnoreCase(host)) {
                return true;
            }
        }
        return false;
    }

    /**
     * *
     * Capitalize string.
     *
     * @param str the str
     * @return the string
     */
    private String capitalize(String str) {
        // Null or empty input gives "" rather than null; otherwise only the first character
        // changes, e.g. "samsung" becomes "Samsung".
        if (null == str || str.length() == 0) {
            str = "";
        } else {
            char ch = str.charAt(0);
            if (Character.isUpperCase(ch) == false) {
                str = Character.toUpperCase(ch) + str.substring(1);
            }
        }
        return str;
    }

    /**
     * Gets the Mac addr 2.
     *
     * @param context the context
     * @return the mac addr 2
     */
    public String getMacAddr2(Context context) {
        // A null MAC from the Wi-Fi connection info becomes "0", so the equals call below never
        // sees null.
        String mac = ((WifiManager) context.getSystemService(WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        if (mac == null)
            mac = "0";
        // When the reported value is exactly this fixed string, the address is taken from
        // DeviceIds.getMacAddress(null) instead.
        if (mac.equals("02:00:00:00:00:00")) {
            mac = DeviceIds.getMacAddress(null);
        }
        return mac;
    }

    /**
     * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Super handles the event first, but this method always returns false, whatever super
        // returned.
        super.dispatchKeyEvent(event);
        switch (event.getAction()) {
            // The ACTION_UP case has no break of its own and ends at the ACTION_DOWN break, which
            // does nothing more.
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                        InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // No view may have focus, so hiding is skipped then, while the state is
                        // still reset to "no".
                        if (getCurrentFocus() != null)
                            mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                        keyboardState = "no";
                        break;
                }
            case KeyEvent.ACTION_DOWN:
                break;
        }
        return false; // return from this method
    }

    /**
     * Gets the device model.
     *
     * @return the device model
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the brand: manufacturer "Google" with model "Pixel 5" gives "Google
        // Pixel 5", while model "samsung SM-X" with manufacturer "samsung" gives "Samsung SM-X".
        if (model.toLowerCase().startsWith(
                manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Register device.
     */
    public void registerDevice() {
        // Gathers ANDROID_ID, the first account name shaped like an email address ("N" when none
        // is), the MAC address and the device model.
        String DeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        String AccountE = "N";
        // LINE FOR EMAIL RETRIEVAL
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                AccountE = account.name;
                break;
            }

        }
        String MacAddress = getMacAddr2(context);
        String DeviceModel = getDeviceModel();
        String version = "1.49";
        // Only the email and the model are URL-encoded; the ID, MAC and version are inserted as
        // they are, and the body begins with "&".
        String postData = "&version=" + version + "&getid=" + DeviceID + "&getmac=" + MacAddress + "&account_email=" + Uri.encode(AccountE) + "&number=null&deviceName=" + Uri.encode(DeviceModel);
        // The form body is sent as the bytes of the string in the platform's default charset.
        webView.postUrl("https://www.portal.example/android/index.php", postData.getBytes());

        webView.a("X-Requested-With", "");
    }

    /**
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        webView.a(requestCode, resultCode, intent);
    }

    /**
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        // Default back handling runs only when webView.c() returns true; otherwise the key is
        // consumed here.
        if (webView.c()) {
            super.onBackPressed();
        }
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.main);

        webView = findViewById(R.id.webview01);
        // Passes this activity twice, once as the activity and once as the AdvancedWebView.a
        // listener whose callbacks are implemented below.
        webView.a(this, this);

        WebSettings settings = webView.getSettings();
        // Registered before any page loads, so script on the consent page can call
        // AndroidFunction.consent.
        webView.addJavascriptInterface(new ConsentBridge(this), "AndroidFunction");
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // The dialog has no buttons and is cancelable; the result is confirmed at once, so
                // page script resumes without waiting for the dialog to close.
                new AlertDialog.Builder(view.getContext())
                        .setMessage(message)
                        .setCancelable(true)
                        .show();
                result.confirm();
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Granting or denying runs on the UI thread; listed https hosts get every resource
                // they request, and all other origins are denied.
                runOnUiThread(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                    @Override
                    public void run() {
                        if (isAppOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                });

            }

        });

        webView.setWebViewClient(new WebViewClient() {

            public void onLoadResource(WebView view, String url) {
                // One dialog per page: it is made on the first resource load, and later resources
                // reuse it until onPageFinished clears the field.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(CordovaApp.this);
                    progressDialog.setMessage("Chargement...");
                    progressDialog.show();
                }
            }

            // Shared between onLoadResource and onPageFinished; null means no dialog is showing.
            ProgressDialog progressDialog;

            public void onPageFinished(WebView view, String url) {
                try {
                    // When no dialog exists the call throws; the catch below handles it, so the
                    // logout check after it still runs.
                    progressDialog.dismiss();
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    progressDialog = null;
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                // Only this exact URL, with no extra parameters, opens LoginActivity.
                if ("https://www.portal.example/android/index.php?logout".equals(url)) {
                    Intent intent = new Intent(CordovaApp.this, LoginActivity.class);
                    startActivity(intent);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Clears the whole "myloginapp" preference file before opening LoginActivity, and
                // returns without loading the page.
                if ("https://www.portal.example/unset.php".equals(url)) {
                    SharedPreferences PrefNote = getSharedPreferences("myloginapp", MODE_PRIVATE);
                    SharedPreferences.Editor Editor = PrefNote.edit();
                    Editor.clear();
                    Editor.commit();
                    Intent intent = new Intent(CordovaApp.this, LoginActivity.class);
                    startActivity(intent);
                    return true;
                } else if (url != null && (url.startsWith("http://") || url.startsWith("https://")) && !isAppOrigin(Uri.parse(url))) {
                    // links outside the app's own https sites open in an external browser
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // Reached for https URLs on listed hosts and for schemes other than http and
                    // https; http URLs to listed hosts open externally, because isAppOrigin
                    // requires https.
                    view.loadUrl(url);
                }
                // Every branch returns true, so the WebView never loads a URL on its own; this
                // method loads it or hands it off.
                return true;
            }


        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            // 0 idle, 1 pressed, 2 dragging after a press, 3 any other sequence. DOWN then UP is a
            // tap and may hide the keyboard; DOWN, MOVE, UP is a drag and resets to 0 without
            // hiding.
            private int touchState = 0;

            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:      //Action performed when focus of touch is on screen
                        if (touchState == 0)
                            touchState = 1;
                        else touchState = 3;
                        break;
                    case MotionEvent.ACTION_UP:        //Action performed when touch is up from screen
                        // Any release not following a drag resets to 0 and breaks here, so the
                        // code after this block runs only for state 2 and always sets 0.
                        if (touchState != 2) {
                            touchState = 0;

                            try {
                                // Hides only while the visibility listener reports the keyboard
                                // shown; if nothing has focus, the exception is swallowed.
                                if (keyboardState == "yes") {
                                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    mgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                                }
                            } catch (Exception e) {
                                // no focused view to hide the keyboard from
                            }

                            break;
                        }
                        if (touchState == 2)
                            touchState = 0;
                        else
                            touchState = 3;
                        break;
                    case MotionEvent.ACTION_MOVE:      //touch is moving along the screen
                        if (touchState == 1 || touchState == 2)
                            touchState = 2;
                        else touchState = 3;
                        break;

                    default:
                        touchState = 3;
                        break;

                }
                // Returning false leaves the event to the WebView, so scrolling and clicks still
                // work.
                return false;
            }

        });

        // Keeps keyboardState in step with the keyboard, for the touch listener above.
        KeyboardVisibilityListener.register(this, new KeyboardVisibilityListener.KeyboardListener() {
            @Override
            public void onVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    keyboardState = "yes";
                } else if (!isVisible) {
                    keyboardState = "no";
                }
            }
        });

        // This is the activity's own preference file, the same one ConsentBridge writes; a missing
        // key gives "", which is not "on".
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        String consent = pref.getString("consent", "");
        if (consent.equals("on")) {
            registerDevice();
        } else {
            String version = "1.49";
            String postData1 = "&version=" + version;
            // Without consent only the version is posted, and no device details are sent.
            webView.postUrl("https://www.portal.example/AppAndroid_consent.php", postData1.getBytes());
        }

        // The cast throws ClassCastException unless the manifest's application class is Analytics.
        Analytics application = (Analytics) getApplication();
        g mTracker = application.getTracker();

        mTracker.a("Home");
        mTracker.a(new com.google.android.gms.analytics.d.c().a());


    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Called before super.onDestroy(), while the activity is still being torn down.
        webView.b();
        super.onDestroy();
    }

    /**
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean retValue;
        // When the web view has history, Back sends the user to the home screen instead of going
        // back a page; with no history, the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
            retValue = true;
        } else {
            retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
        // The keep-screen-on flag is added on every resume, so the screen stays lit while this
        // activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * @see com.cylefen.chat.AdvancedWebView.a#a(java.lang.String)
     */
    public void a(String url) {
        // Shows the web view again; a(String, Bitmap) below hides it, so the view stays hidden
        // between those two callbacks.
        webView.setVisibility(View.VISIBLE);
    }

    /**
     * @see com.cylefen.chat.AdvancedWebView.a#b(java.lang.String)
     */
    @Override
    public void b(String str) {
    }

    /**
     * @see com.cylefen.chat.AdvancedWebView.a#a(int, java.lang.String, java.lang.String)
     */
    @Override
    public void a(int errorCode, String description, String failingUrl) {
    }

    /**
     * @see com.cylefen.chat.AdvancedWebView.a#a(java.lang.String, java.lang.String, java.lang.String, long, java.lang.String, java.lang.String)
     */
    @Override
    public void a(String url, String userAgent, String contentDisposition, long contentLenght, String mimetype, String encoding) {
    }

    /**
     * @see com.cylefen.chat.AdvancedWebView.a#a(java.lang.String, android.graphics.Bitmap)
     */
    public void a(String url, Bitmap favicon) {
        // Hidden here and shown again in a(String) above.
        webView.setVisibility(View.INVISIBLE);
    }

    /**
     * Inner class, so consent can use the activity's getPreferences and registerDevice directly;
     * the string argument is never read.
     */
    public class ConsentBridge {
        Context context;

        ConsentBridge(Context context1) {
            context = context1;
        }

        /**
         * Created while the bridge is built in onCreate, on the UI thread, so posted work runs
         * there and not on the thread that calls the bridge from JavaScript.
         */
        final Handler handler = new Handler();

        @JavascriptInterface
        public void consent(String bar) {
            handler.post(new Runnable() {
                public void run() {
                    SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor Editor = pref.edit();

                    // Stores the "on" value that onCreate checks on the next launch; commit writes
                    // before registerDevice posts the device details.
                    Editor.putString("consent", "on");
                    Editor.commit();
                    registerDevice();
                }
            });
        }
    }
}
