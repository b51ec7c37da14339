/*
 * A WebView string value callback whose handler discards the value.
 */
package com.mb.android;

import android.webkit.ValueCallback;

public class EmptyStringCallback implements ValueCallback<String> {
    @Override
    public void onReceiveValue(String value) {
    }
}
