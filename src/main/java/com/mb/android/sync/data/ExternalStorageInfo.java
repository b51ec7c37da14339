package com.mb.android.sync.data;

import android.webkit.JavascriptInterface;

import java.io.File;

/**
 * Immutable storage choice made of a path, an id and a display name; only the id and name getters
 * are marked for JavaScript, while the path is read from Java when a saved id is resolved.
 */
public class ExternalStorageInfo {
    private final String path;
    private final String uuid;
    private final String name;

    public ExternalStorageInfo(String path, String uuid, String name) {
        this.path = path;
        this.uuid = uuid;
        this.name = name;
    }

    /**
     * Stores the file's absolute path.
     */
    public ExternalStorageInfo(File path, String uuid, String name) {
        this(path.getAbsolutePath(), uuid, name);
    }

    public String getPath() {
        return path;
    }

    @JavascriptInterface
    public String getName() {
        return name;
    }

    @JavascriptInterface
    public String getUuid() {
        return uuid;
    }
}
