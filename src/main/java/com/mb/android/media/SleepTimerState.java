package com.mb.android.media;

import java.util.Date;

/**
 * The sleep timer as set by the page. The end time is used only in AtTime mode. The fields are
 * serialized as they are and sent back to the page.
 */
public class SleepTimerState {

    public final SleepTimerMode sleepTimerMode;

    public final Date sleepTimerEndTime;

    public SleepTimerState(SleepTimerMode sleepTimerMode, Date sleepTimerEndTime) {
        this.sleepTimerMode = sleepTimerMode;
        this.sleepTimerEndTime = sleepTimerEndTime;
    }
}
