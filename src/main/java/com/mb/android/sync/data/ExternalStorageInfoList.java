package com.mb.android.sync.data;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

/**
 * ArrayList whose size and indexed get are redeclared only to carry the annotation, so page script
 * can walk the list through the bridge.
 */
public class ExternalStorageInfoList extends ArrayList<ExternalStorageInfo> {
    @Override
    @JavascriptInterface
    public int size() {
        return super.size();
    }

    @Override
    @JavascriptInterface
    public ExternalStorageInfo get(int index) {
        return super.get(index);
    }
}
