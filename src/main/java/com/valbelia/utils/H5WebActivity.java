/*
 * Opens a web page in a full-screen WebView: launcher puts the address into the intent's "uri"
 * extra and starts this activity, and onCreate reads it back and loads it.
 */
package com.valbelia.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 网页：在 WebView 中打开 uri 指向的页面
 */
public class H5WebActivity extends Activity {

    private static final String EXTRA_URI = "uri";

    public static void launcher(Activity activity, String uri) {
        Intent intent = new Intent(activity, H5WebActivity.class);
        intent.putExtra(EXTRA_URI, uri);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        // A plain WebViewClient makes the WebView load clicked links itself rather than hand them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URI));
    }
}
