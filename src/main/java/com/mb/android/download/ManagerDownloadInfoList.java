/*
 * ArrayList of ManagerDownloadInfo whose size, isEmpty and get are re-declared only to add
 * JavascriptInterface, so JavaScript can read the list.
 */
package com.mb.android.download;

import android.webkit.JavascriptInterface;

import java.util.ArrayList;

public class ManagerDownloadInfoList extends ArrayList<ManagerDownloadInfo> {
    @Override
    @JavascriptInterface
    public int size() {
        return super.size();
    }

    @Override
    @JavascriptInterface
    public boolean isEmpty() {
        return super.isEmpty();
    }

    @Override
    @JavascriptInterface
    public ManagerDownloadInfo get(int index) {
        return super.get(index);
    }
}
