/*
 * Lists three repeat settings: none, the whole list, or one item.
 */
package com.mb.android.model.session;

public enum RepeatMode {
    RepeatNone,
    RepeatAll,
    RepeatOne
}
