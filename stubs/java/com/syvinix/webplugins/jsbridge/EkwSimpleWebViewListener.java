// Stand-in for the maker's web library (com.syvinix.webplugins), which no registry serves: what
// EkwOriginWebView reports of a page's load; override what is needed.
package com.syvinix.webplugins.jsbridge;

import android.view.ViewGroup;

public abstract class EkwSimpleWebViewListener {
    /** loadURL or loadData was called. */
    public void onLoadStart(ViewGroup webView, String url) {
    }

    public void onPageStarted(ViewGroup webView, String url) {
    }

    public void onPageFinished(ViewGroup webView, String url) {
    }

    public void onProgressChanged(ViewGroup webView, int newProgress) {
    }

    public void onReceivedError(ViewGroup webView, int errorCode, String description, String failingUrl) {
    }

    public void onReceiveTitle(ViewGroup webView, String title) {
    }
}
