/*
 * Keeps the cached spans whose keys lie under the app's cache directory in a set ordered
 * oldest-touched first, and keeps a running total of their lengths. When a span is added, or a
 * file of known length is about to be written, it removes the oldest spans until the total plus
 * the needed space fits within maxBytes. Spans outside that directory are never counted or
 * evicted.
 */
package com.mb.android.download.exo;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheEvictor;
import androidx.media3.datasource.cache.CacheSpan;

import java.io.File;
import java.io.IOException;
import java.util.TreeSet;

public class CustomCacheEvictor
        implements CacheEvictor {

    private final long maxBytes;
    private final File cacheDir;
    private final TreeSet<CacheSpan> leastRecentlyUsed;
    private long currentSize;

    public CustomCacheEvictor(Context context, long maxBytes) {
        this.maxBytes = maxBytes;
        // The comparator orders by lastTouchTimestamp, so first() is always the least recently
        // touched span.
        this.leastRecentlyUsed = new TreeSet<>(CustomCacheEvictor::compare);
        this.cacheDir = context.getCacheDir();
    }

    @Override
    public void onStartFile(Cache cache, String key, long position, long length) {
        // The cache key is read as a file path; space is reserved ahead of the write only when the
        // length is known.
        if (length != C.LENGTH_UNSET && isInCacheDir(new File(key))) {
            evictCache(cache, length);
        }
    }

    @Override
    public void onSpanAdded(Cache cache, CacheSpan span) {
        // Stock SimpleCache keeps span files in its own folder, so the key, a file path like the
        // one onStartFile reads, tells where the span belongs.
        if (isInCacheDir(new File(span.key))) {
            leastRecentlyUsed.add(span);
            // currentSize counts only the spans added to the set, so it matches the set's
            // contents.
            currentSize += span.length;
            evictCache(cache, 0);
        }
    }

    @Override
    public void onSpanRemoved(Cache cache, CacheSpan span) {
        // remove returns false for spans that were never tracked, so their length is never
        // subtracted.
        if (leastRecentlyUsed.remove(span)) {
            currentSize -= span.length;
        }
    }

    @Override
    public void onSpanTouched(Cache cache, CacheSpan oldSpan, CacheSpan newSpan) {
        // The touched span moves to the newest end of the order.
        onSpanRemoved(cache, oldSpan);
        onSpanAdded(cache, newSpan);
    }

    @Override
    public void onCacheInitialized() {
        // Do nothing
    }

    @Override
    public boolean requiresCacheSpanTouches() {
        return true;
    }

    private void evictCache(Cache cache, long requiredSpace) {
        // For example, with maxBytes at 50 MiB, currentSize at 48 MiB and requiredSpace at 5 MiB,
        // the oldest spans are evicted until currentSize is at most 45 MiB. The loop also stops
        // when the set is empty.
        while (currentSize + requiredSpace > maxBytes && !leastRecentlyUsed.isEmpty()) {
            CacheSpan leastRecentCacheSpan = leastRecentlyUsed.first();
            if (leastRecentCacheSpan.isCached && cacheFileExists(leastRecentCacheSpan.file)) {
                // Each pass must shrink the set, through the cache's removal callback or the
                // branch below, or the loop cannot end.
                cache.removeSpan(leastRecentCacheSpan);
            } else {
                // A span with no file left on disk is only dropped from the bookkeeping.
                onSpanRemoved(cache, leastRecentCacheSpan);
            }
        }
    }

    private boolean isInCacheDir(File file) {
        if (file == null) {
            return false;
        }
        File canonicalCacheDir;
        File parentFile;
        try {
            canonicalCacheDir = cacheDir.getCanonicalFile();
            parentFile = file.getCanonicalFile();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // The canonical paths are compared while walking up the ancestors, so symbolic links and
        // ".." segments cannot hide or fake membership.
        while (parentFile != null) {
            if (!canonicalCacheDir.equals(parentFile)) {
                parentFile = parentFile.getParentFile();
            } else {
                return true;
            }
        }
        return false;
    }

    private boolean cacheFileExists(File file) {
        // An empty file counts as missing.
        return file != null && file.exists() && file.length() > 0;
    }

    private static int compare(CacheSpan lhs, CacheSpan rhs) {
        long lastTouchTimestampDelta = lhs.lastTouchTimestamp - rhs.lastTouchTimestamp;
        // When timestamps tie, CacheSpan's own ordering decides, so distinct spans touched at the
        // same moment both stay in the TreeSet.
        return lastTouchTimestampDelta == 0
                ? lhs.compareTo(rhs)
                : (lhs.lastTouchTimestamp < rhs.lastTouchTimestamp ? -1 : 1);
    }
}
