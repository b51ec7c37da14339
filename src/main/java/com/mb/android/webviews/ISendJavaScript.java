/*
 * Contract for pushing a JavaScript string into a web view.
 */
package com.mb.android.webviews;

public interface ISendJavaScript {
    public void sendJavaScript(String javascript);
}
