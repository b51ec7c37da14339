package com.mb.android.media;

/**
 * When the sleep timer fires: never, when the current item ends, or at the state's end time.
 */
public enum SleepTimerMode {
    None,
    AfterItem,
    AtTime
}
