/*
 * Parcelable copy of a display mode, so that a mode read from the platform can go into an intent
 * extra and be rebuilt in the service. The package-private constructor copies a platform mode
 * field by field; the public one builds a mode from plain values.
 */
package com.mb.android.media.Display;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The app's view of a display: its modes, which travel to MediaService inside intents.
 */
public class Display {

    /**
     * A display mode: a resolution and refresh rate under the id the platform gives it.
     */
    public static class Mode implements Parcelable {
        private final int modeId;
        private final int physicalWidth;
        private final int physicalHeight;
        private final float refreshRate;

        public Mode(int modeId, int physicalWidth, int physicalHeight, float refreshRate) {
            this.modeId = modeId;
            this.physicalWidth = physicalWidth;
            this.physicalHeight = physicalHeight;
            this.refreshRate = refreshRate;
        }

        Mode(android.view.Display.Mode mode) {
            this(mode.getModeId(), mode.getPhysicalWidth(), mode.getPhysicalHeight(), mode.getRefreshRate());
        }

        public int getModeId() {
            return modeId;
        }

        public int getPhysicalWidth() {
            return physicalWidth;
        }

        public int getPhysicalHeight() {
            return physicalHeight;
        }

        public float getRefreshRate() {
            return refreshRate;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(modeId);
            dest.writeInt(physicalWidth);
            dest.writeInt(physicalHeight);
            dest.writeFloat(refreshRate);
        }

        public static final Creator<Mode> CREATOR = new Creator<Mode>() {
            @Override
            public Mode createFromParcel(Parcel in) {
                return new Mode(in.readInt(), in.readInt(), in.readInt(), in.readFloat());
            }

            @Override
            public Mode[] newArray(int size) {
                return new Mode[size];
            }
        };
    }
}
