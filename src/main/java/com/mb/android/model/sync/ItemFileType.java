/*
 * Lists the kinds of file a synced item can have, each tied to a fixed integer code that getValue
 * returns.
 */
package com.mb.android.model.sync;

public enum ItemFileType {
    /**
     * The media
     */
    Media(0),

    /**
     * The image
     */
    Image(1),

    /**
     * The subtitles
     */
    Subtitles(2);

    private int intValue;

    ItemFileType(int value) {
        intValue = value;
    }

    public int getValue() {
        return intValue;
    }
}
