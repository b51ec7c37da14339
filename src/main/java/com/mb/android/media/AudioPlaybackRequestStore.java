package com.mb.android.media;

import android.os.SystemClock;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the page's audio play requests in memory, so that a long item list does not travel in an
 * Intent: MediaPlayerBridge puts a request and sends its id, MediaService takes it once.
 * Requests not taken within a minute expire.
 */
public enum AudioPlaybackRequestStore {
    INSTANCE;

    private static final long EXPIRY_MS = 60000;

    private final Map<String, Request> requests = new ConcurrentHashMap<>();

    public String put(String itemsJson, String mediaSourceJson) {
        long now = SystemClock.elapsedRealtime();
        for (Iterator<Request> it = requests.values().iterator(); it.hasNext(); ) {
            if (now - it.next().createdAt > EXPIRY_MS) {
                it.remove();
            }
        }
        String id = UUID.randomUUID().toString();
        requests.put(id, new Request(itemsJson, mediaSourceJson, now));
        return id;
    }

    /**
     * Removes and returns the request, or null when the id is unknown, already taken or expired.
     */
    public Request take(String id) {
        Request request = id == null ? null : requests.remove(id);
        if (request == null || SystemClock.elapsedRealtime() - request.createdAt > EXPIRY_MS) {
            return null;
        }
        return request;
    }

    public static class Request {
        public final String itemsJson;
        public final String mediaSourceJson;
        private final long createdAt;

        Request(String itemsJson, String mediaSourceJson, long createdAt) {
            this.itemsJson = itemsJson;
            this.mediaSourceJson = mediaSourceJson;
            this.createdAt = createdAt;
        }
    }
}
