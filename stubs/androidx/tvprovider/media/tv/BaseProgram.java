// Stand-in for androidx.tvprovider's BaseProgram (androidx.tvprovider is not served): a program's
// column values, set through its builder, for the TV provider.
package androidx.tvprovider.media.tv;

import android.content.ContentValues;
import android.net.Uri;

import androidx.tvprovider.media.tv.TvContractCompat.PreviewProgramColumns;

/**
 * Unlike the library's BaseProgram, this stub keeps only the title, description, season, episode
 * and image setters, with no getters and no builder that copies an existing program.
 */
public abstract class BaseProgram {

    private final ContentValues values;

    BaseProgram(Builder<?> builder) {
        values = new ContentValues(builder.values);
    }

    public ContentValues toContentValues() {
        return new ContentValues(values);
    }

    @SuppressWarnings("unchecked")
    public abstract static class Builder<T extends Builder> {

        final ContentValues values = new ContentValues();

        T put(String column, Object value) {
            if (value == null) {
                values.putNull(column);
            } else if (value instanceof Integer) {
                values.put(column, (Integer) value);
            } else if (value instanceof Long) {
                values.put(column, (Long) value);
            } else {
                values.put(column, value.toString());
            }
            return (T) this;
        }

        public T setTitle(String title) {
            return put(PreviewProgramColumns.COLUMN_TITLE, title);
        }

        public T setDescription(String description) {
            return put(PreviewProgramColumns.COLUMN_SHORT_DESCRIPTION, description);
        }

        public T setSeasonNumber(int seasonNumber) {
            return put(PreviewProgramColumns.COLUMN_SEASON_DISPLAY_NUMBER, String.valueOf(seasonNumber));
        }

        public T setEpisodeNumber(int episodeNumber) {
            return put(PreviewProgramColumns.COLUMN_EPISODE_DISPLAY_NUMBER, String.valueOf(episodeNumber));
        }

        public T setSeasonTitle(String seasonTitle) {
            return put(PreviewProgramColumns.COLUMN_SEASON_TITLE, seasonTitle);
        }

        public T setEpisodeTitle(String episodeTitle) {
            return put(PreviewProgramColumns.COLUMN_EPISODE_TITLE, episodeTitle);
        }

        public T setPosterArtUri(Uri posterArtUri) {
            return put(PreviewProgramColumns.COLUMN_POSTER_ART_URI, posterArtUri);
        }

        public T setThumbnailUri(Uri thumbnailUri) {
            return put(PreviewProgramColumns.COLUMN_THUMBNAIL_URI, thumbnailUri);
        }
    }
}
