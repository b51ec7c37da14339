/*
 * Abstracts a web view so callers can load URLs, forward lifecycle and key events, run JavaScript,
 * expose Java objects to scripts and read the page's certificate.
 */
package com.mb.android.webviews;

import android.net.http.SslCertificate;
import android.view.KeyEvent;
import android.view.View;

public interface IWebView extends ISendJavaScript {
    public View getView();

    public void loadUrl(String url);

    public void onResume();

    public boolean onDispatchKeyEvent(KeyEvent event);

    public void destroy();

    public String getURL();

    public void sendJavascriptEvent(String type);

    public void addJavascriptInterface(Object object, String name);

    public SslCertificate getCurrentCertificate();
}
