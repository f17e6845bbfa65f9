/*
 * Shows the page at the start URL extra in a WebView with JavaScript on, and steps back through
 * the WebView's history before leaving the screen. Each TLS certificate error is decided on its
 * own: the load goes on only when the trust extra is true and the failing URL has the same host as
 * the start URL.
 */
package com.pritator.webvisu.ui;

import android.app.Activity;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.dravonia.app.AppInfo;

/**
 * Shows a page of the device that is no visualisation in a WebView.
 */
public class WebViewActivity extends Activity {

    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final boolean trustCert = getIntent().getBooleanExtra(AppInfo.X_MB_TRUST_CERT, false);
        final String trustedHost = Uri.parse(getIntent().getStringExtra(AppInfo.X_MB_START_URL)).getHost();
        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Only a certificate the user trusted in the connect dialog, for its host, is accepted.
                if (trustCert && trustedHost.equals(Uri.parse(error.getUrl()).getHost()))
                    handler.proceed();
                else
                    handler.cancel();
            }
        });
        setContentView(mWebView);
        mWebView.loadUrl(getIntent().getStringExtra(AppInfo.X_MB_START_URL));
    }

    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }
}
