package com.peldaria.qummute.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The web view screens' client: the page itself stays in the web view, and links the member taps
 * open in the browser.
 */
public class BaseWebViewClient extends WebViewClient {
    private final Context mContext;

    /**
     * The activity and web view are those of the screen; links open from the given context.
     */
    public BaseWebViewClient(Context context, Activity activity, WebView webView) {
        mContext = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        if (mContext != null && uri != null && request.hasGesture()) {
            mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            return true;
        }
        return false;
    }
}
