/*
 * Lists the three ways an item's media can be played.
 */
package com.mb.android.model.session;

public enum PlayMethod {
    Transcode,
    DirectStream,
    DirectPlay
}
