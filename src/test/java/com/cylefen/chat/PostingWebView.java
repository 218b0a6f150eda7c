/*
 * Robolectric shadow of the platform WebView that keeps the last url and body given to postUrl, so
 * tests can read what the app posted; every other behaviour comes from ShadowWebView.
 */
package com.cylefen.chat;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's web view, which also records what the app posts.
 */
@Implements(WebView.class)
public class PostingWebView extends ShadowWebView {

    String postedUrl;
    String postedData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
    }
}
