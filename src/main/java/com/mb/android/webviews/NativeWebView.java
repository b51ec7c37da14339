/*
 * Adapts a system WebView to IWebView. The constructor enables JavaScript, DOM storage and
 * autoplay and makes the background transparent, and the other methods hand calls to the view.
 * JavaScript events go through sendJavaScript, which queues each script on the view's thread.
 */
package com.mb.android.webviews;

import android.annotation.SuppressLint;
import android.net.http.SslCertificate;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * IWebView over the system's android.webkit.WebView.
 */
public class NativeWebView implements IWebView {

    private final WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    public NativeWebView(WebView webView) {
        this.webView = webView;
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Lets media start playing without a user tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Colour 0 is fully transparent ARGB, so whatever lies behind the view shows through until
        // the page paints.
        webView.setBackgroundColor(0);
    }

    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    @Override
    public void onResume() {
        webView.onResume();
    }

    @Override
    public boolean onDispatchKeyEvent(KeyEvent event) {
        return webView.dispatchKeyEvent(event);
    }

    @Override
    public void destroy() {
        webView.destroy();
    }

    @Override
    public String getURL() {
        return webView.getUrl();
    }

    @Override
    public void sendJavascriptEvent(String type) {
        // The event type is placed inside a single-quoted JavaScript string, and the CustomEvent
        // is dispatched on document as cancelable.
        sendJavaScript(String.format("document.dispatchEvent(new CustomEvent('%s', {cancelable: true}));", type));
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    @Override
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    @Override
    public SslCertificate getCurrentCertificate() {
        return webView.getCertificate();
    }

    /**
     * Scripts run on the UI thread, whatever thread asks for them.
     */
    @Override
    public void sendJavaScript(final String javascript) {
        webView.post(() -> webView.evaluateJavascript(javascript, null));
    }
}
