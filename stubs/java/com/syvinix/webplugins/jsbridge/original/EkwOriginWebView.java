// Stand-in for the maker's web library (com.syvinix.webplugins), which no registry serves: a view
// holding an android.webkit.WebView that reports its loads to an EkwSimpleWebViewListener, serves
// a local domain from a folder and calls the page's functions.
package com.syvinix.webplugins.jsbridge.original;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.syvinix.webplugins.jsbridge.EkwSimpleWebViewListener;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EkwOriginWebView extends FrameLayout {
    private final WebView webView;
    private EkwSimpleWebViewListener listener = new EkwSimpleWebViewListener() {
    };
    private boolean https;
    private String localDomain;
    private String localPath;

    public EkwOriginWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                listener.onPageStarted(EkwOriginWebView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onPageFinished(EkwOriginWebView.this, url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    listener.onReceivedError(EkwOriginWebView.this, error.getErrorCode(),
                            String.valueOf(error.getDescription()), request.getUrl().toString());
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                WebResourceResponse local = localResponse(request.getUrl());
                return local != null ? local : super.shouldInterceptRequest(view, request);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                listener.onProgressChanged(EkwOriginWebView.this, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                listener.onReceiveTitle(EkwOriginWebView.this, title);
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void setWebViewListener(EkwSimpleWebViewListener listener) {
        this.listener = listener;
    }

    /** With https, remote http:// addresses are loaded as https://. */
    public void setHttps(boolean https) {
        this.https = https;
    }

    /** Requests whose address starts with domain are answered from the files under path. */
    public void setLocalData(String domain, String path) {
        localDomain = domain;
        localPath = path;
    }

    public void loadURL(String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        if (https && url.startsWith("http://")) {
            url = "https://" + url.substring("http://".length());
        }
        listener.onLoadStart(this, url);
        webView.loadUrl(url);
    }

    /** Shows html as the page's content. */
    public void loadData(String html) {
        listener.onLoadStart(this, html);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    public void stopLoad() {
        webView.stopLoading();
    }

    /** Calls the page's function event with msg as its one string argument. */
    public void send(String event, String msg) {
        if (event == null || event.isEmpty()) {
            return;
        }
        webView.evaluateJavascript(event + "(" + JSONObject.quote(msg) + ")", null);
    }

    private WebResourceResponse localResponse(Uri uri) {
        String url = uri.toString();
        if (localDomain == null || localPath == null || localDomain.isEmpty() || !url.startsWith(localDomain)) {
            return null;
        }
        File base = new File(localPath);
        File file = new File(base, url.substring(localDomain.length()).split("[?#]")[0]);
        try {
            if (!file.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator)) {
                return null;
            }
            String name = file.getName();
            String mime = name.endsWith(".html") ? "text/html" : name.endsWith(".js") ? "application/javascript"
                    : name.endsWith(".css") ? "text/css" : "application/octet-stream";
            return new WebResourceResponse(mime, "utf-8", new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }
}
