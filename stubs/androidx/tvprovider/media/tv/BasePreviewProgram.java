// Stand-in for androidx.tvprovider's BasePreviewProgram (androidx.tvprovider is not served): what
// preview and Watch Next programs share.
package androidx.tvprovider.media.tv;

import android.content.Intent;

import androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Unlike androidx.tvprovider's class, this stub has no getters and its builder offers only these
 * setters, so a program's values can be read back only through toContentValues.
 */
public abstract class BasePreviewProgram extends BaseProgram {

    BasePreviewProgram(Builder<?> builder) {
        super(builder);
    }

    public abstract static class Builder<T extends Builder> extends BaseProgram.Builder<T> {

        public T setType(int type) {
            return put(PreviewProgramColumns.COLUMN_TYPE, type);
        }

        public T setTvSeriesItemType(int type) {
            return put(PreviewProgramColumns.COLUMN_TV_SERIES_ITEM_TYPE, type);
        }

        public T setPosterArtAspectRatio(int ratio) {
            return put(PreviewProgramColumns.COLUMN_POSTER_ART_ASPECT_RATIO, ratio);
        }

        public T setLastPlaybackPositionMillis(int positionMillis) {
            return put(PreviewProgramColumns.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, positionMillis);
        }

        /** Kept as the UTC day, yyyy-MM-dd. */
        public T setReleaseDate(Date releaseDate) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return put(PreviewProgramColumns.COLUMN_RELEASE_DATE, format.format(releaseDate));
        }

        public T setIntent(Intent intent) {
            return put(PreviewProgramColumns.COLUMN_INTENT_URI, intent.toUri(Intent.URI_INTENT_SCHEME));
        }

        public T setInternalProviderId(String id) {
            return put(PreviewProgramColumns.COLUMN_INTERNAL_PROVIDER_ID, id);
        }

        public T setContentId(String contentId) {
            return put(PreviewProgramColumns.COLUMN_CONTENT_ID, contentId);
        }
    }
}
