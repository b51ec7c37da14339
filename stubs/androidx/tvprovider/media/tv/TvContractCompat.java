// Stand-in for androidx.tvprovider's TvContractCompat (androidx.tvprovider is not served): the
// members this app calls. Names and URIs are the platform's android.media.tv.TvContract (API 26+),
// which the real class mirrors; writes go through the content resolver to the TV provider.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.content.Context;
import android.media.tv.TvContract;
import android.net.Uri;
import android.provider.BaseColumns;

public final class TvContractCompat {

    private TvContractCompat() {
    }

    public static Uri buildChannelUri(long channelId) {
        return TvContract.buildChannelUri(channelId);
    }

    public static Uri buildChannelLogoUri(long channelId) {
        return TvContract.buildChannelLogoUri(channelId);
    }

    public static Uri buildPreviewProgramsUriForChannel(long channelId) {
        return TvContract.buildPreviewProgramsUriForChannel(channelId);
    }

    public static Uri buildWatchNextProgramUri(long watchNextProgramId) {
        return TvContract.buildWatchNextProgramUri(watchNextProgramId);
    }

    /**
     * On a TV the system asks the user and then marks the channel browsable; with no TV system
     * here, the channel is marked browsable in the provider at once.
     */
    public static void requestChannelBrowsable(Context context, long channelId) {
        // Unlike the library, which does nothing below API 26, this stub writes the browsable flag
        // at any API level.
        ContentValues values = new ContentValues();
        values.put(Channels.COLUMN_BROWSABLE, 1);
        context.getContentResolver().update(buildChannelUri(channelId), values, null, null);
    }

    public static final class Channels implements BaseColumns {
        public static final Uri CONTENT_URI = TvContract.Channels.CONTENT_URI;
        public static final String TYPE_PREVIEW = TvContract.Channels.TYPE_PREVIEW;
        public static final String COLUMN_TYPE = TvContract.Channels.COLUMN_TYPE;
        public static final String COLUMN_DISPLAY_NAME = TvContract.Channels.COLUMN_DISPLAY_NAME;
        public static final String COLUMN_DESCRIPTION = TvContract.Channels.COLUMN_DESCRIPTION;
        public static final String COLUMN_APP_LINK_INTENT_URI = TvContract.Channels.COLUMN_APP_LINK_INTENT_URI;
        public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID;
        public static final String COLUMN_BROWSABLE = TvContract.Channels.COLUMN_BROWSABLE;
    }

    public static final class PreviewPrograms implements BaseColumns {
        public static final Uri CONTENT_URI = TvContract.PreviewPrograms.CONTENT_URI;
        public static final String COLUMN_CHANNEL_ID = TvContract.PreviewPrograms.COLUMN_CHANNEL_ID;
        public static final String COLUMN_WEIGHT = TvContract.PreviewPrograms.COLUMN_WEIGHT;
    }

    public static final class WatchNextPrograms implements BaseColumns {
        public static final Uri CONTENT_URI = TvContract.WatchNextPrograms.CONTENT_URI;
        public static final String COLUMN_CONTENT_ID = TvContract.WatchNextPrograms.COLUMN_CONTENT_ID;
        public static final String COLUMN_WATCH_NEXT_TYPE = TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE;
        public static final String COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS = TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS;
        public static final int WATCH_NEXT_TYPE_NEXT = TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT;
    }

    /** Columns and values that preview and Watch Next programs share. */
    public static final class PreviewProgramColumns {
        public static final String COLUMN_TITLE = TvContract.PreviewPrograms.COLUMN_TITLE;
        public static final String COLUMN_SHORT_DESCRIPTION = TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION;
        public static final String COLUMN_SEASON_DISPLAY_NUMBER = TvContract.PreviewPrograms.COLUMN_SEASON_DISPLAY_NUMBER;
        public static final String COLUMN_EPISODE_DISPLAY_NUMBER = TvContract.PreviewPrograms.COLUMN_EPISODE_DISPLAY_NUMBER;
        public static final String COLUMN_SEASON_TITLE = TvContract.PreviewPrograms.COLUMN_SEASON_TITLE;
        public static final String COLUMN_EPISODE_TITLE = TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE;
        public static final String COLUMN_POSTER_ART_URI = TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI;
        public static final String COLUMN_THUMBNAIL_URI = TvContract.PreviewPrograms.COLUMN_THUMBNAIL_URI;
        public static final String COLUMN_TYPE = TvContract.PreviewPrograms.COLUMN_TYPE;
        public static final String COLUMN_POSTER_ART_ASPECT_RATIO = TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO;
        public static final String COLUMN_LAST_PLAYBACK_POSITION_MILLIS = TvContract.PreviewPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS;
        public static final String COLUMN_RELEASE_DATE = TvContract.PreviewPrograms.COLUMN_RELEASE_DATE;
        public static final String COLUMN_INTENT_URI = TvContract.PreviewPrograms.COLUMN_INTENT_URI;
        public static final String COLUMN_INTERNAL_PROVIDER_ID = TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID;
        public static final String COLUMN_CONTENT_ID = TvContract.PreviewPrograms.COLUMN_CONTENT_ID;
        public static final String COLUMN_TV_SERIES_ITEM_TYPE = "tv_series_item_type";

        public static final int TYPE_MOVIE = TvContract.PreviewPrograms.TYPE_MOVIE;
        public static final int TYPE_TV_EPISODE = TvContract.PreviewPrograms.TYPE_TV_EPISODE;
        public static final int TYPE_CLIP = TvContract.PreviewPrograms.TYPE_CLIP;

        public static final int ASPECT_RATIO_16_9 = TvContract.PreviewPrograms.ASPECT_RATIO_16_9;
        public static final int ASPECT_RATIO_4_3 = TvContract.PreviewPrograms.ASPECT_RATIO_4_3;
        public static final int ASPECT_RATIO_1_1 = TvContract.PreviewPrograms.ASPECT_RATIO_1_1;
        public static final int ASPECT_RATIO_2_3 = TvContract.PreviewPrograms.ASPECT_RATIO_2_3;
    }
}
