// Stand-in for androidx.tvprovider's WatchNextProgram (androidx.tvprovider is not served): an entry
// of the system's Watch Next row.
package androidx.tvprovider.media.tv;

import androidx.tvprovider.media.tv.TvContractCompat.WatchNextPrograms;

/**
 * Unlike the library's class, this stub has no getters and no builder that copies an existing
 * program.
 */
public final class WatchNextProgram extends BasePreviewProgram {

    WatchNextProgram(Builder builder) {
        super(builder);
    }

    public static final class Builder extends BasePreviewProgram.Builder<Builder> {

        public Builder setWatchNextType(int watchNextType) {
            return put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, watchNextType);
        }

        public Builder setLastEngagementTimeUtcMillis(long lastEngagementTimeUtcMillis) {
            return put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, lastEngagementTimeUtcMillis);
        }

        public WatchNextProgram build() {
            return new WatchNextProgram(this);
        }
    }
}
