/*
 * Fetches album art: fetch looks up the URL in an LruCache, and on a miss, load downloads and
 * decodes the image on AsyncTask's thread pool. scale then makes both sizes, the pair is cached
 * under the URL and the listener is posted to the main handler. A cache hit calls the listener at
 * once, on the thread that called fetch. Each entry is a Bitmap[2] with the art at index 0 and the
 * icon at index 1.
 */
package com.mb.android.apiinteraction.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads album art by URL in the background and keeps recent images in memory, each as the art
 * (at most 800 px) and a small icon (128 px). Listeners are called on the main thread; a failed
 * load calls none.
 */
public class AlbumArtCache {

    private static final int MAX_ART_SIZE = 800;
    private static final int ICON_SIZE = 128;
    /**
     * Measured in bytes through sizeOf: at 4 bytes a pixel, an 800x800 art plus a 128x128 icon
     * takes 2,625,536 bytes, so four such entries fit before the least recently used one is
     * dropped.
     */
    private static final int CACHE_BYTES = 12 * 1024 * 1024;

    private static final AlbumArtCache INSTANCE = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> cache = new LruCache<String, Bitmap[]>(CACHE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap[] value) {
            return value[0].getByteCount() + value[1].getByteCount();
        }
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AlbumArtCache getInstance() {
        return INSTANCE;
    }

    public void fetch(final String artUrl, final FetchListener listener) {
        Bitmap[] cached = cache.get(artUrl);
        if (cached != null) {
            listener.onFetched(artUrl, cached[0], cached[1]);
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // Two fetches of the same uncached URL at once each load it, and the later put
            // replaces the earlier entry.
            final Bitmap[] bitmaps = load(artUrl);
            if (bitmaps != null) {
                cache.put(artUrl, bitmaps);
                mainHandler.post(() -> listener.onFetched(artUrl, bitmaps[0], bitmaps[1]));
            }
        });
    }

    private static Bitmap[] load(String artUrl) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(artUrl).openConnection();
            Bitmap bitmap;
            try (InputStream stream = connection.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } finally {
                // disconnect runs after the stream is closed, whether or not decoding threw.
                connection.disconnect();
            }
            // decodeStream returns null for data that is not an image, and fetch then caches
            // nothing.
            if (bitmap == null) {
                return null;
            }
            return new Bitmap[]{scale(bitmap, MAX_ART_SIZE), scale(bitmap, ICON_SIZE)};
        } catch (Exception e) {
            return null;
        }
    }

    private static Bitmap scale(Bitmap bitmap, int maxSize) {
        // Example: a 1600x900 image gives factor 0.5 (800x450) for the art and 0.08 (128x72) for
        // the icon, while a 600x400 art gives factor 1 and is returned unchanged. Math.max(1, …)
        // keeps a very thin side from rounding to 0 pixels.
        float factor = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (factor == 1f) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * factor)),
                Math.max(1, Math.round(bitmap.getHeight() * factor)), true);
    }

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }
}
