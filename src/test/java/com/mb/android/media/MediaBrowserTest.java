/*
 * Connects a MediaBrowserCompat client to MediaService after StandInServer.signIn, then checks the
 * browse tree, paging of long lists, playlist order, completion extras on items, search results,
 * the premium gate on playing from a media id, and which callers get the real root. Setup hands
 * the service's session callback to SessionTransportShadow so that a MediaControllerCompat's
 * transport controls reach it. Every asynchronous answer is awaited with runUntil, which pumps the
 * main looper until a callback has stored its result.
 */
package com.mb.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;


import com.mb.android.AppTestRunner;
import com.mb.android.apiinteraction.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Job 13: a car or watch media browser client connected to MediaService, browsing and searching
 * the stand-in server's library.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = SessionTransportShadow.class)
public class MediaBrowserTest {
    private ServiceController<MediaService> service;
    private MediaBrowserCompat browser;

    @Before
    public void connect() throws Exception {
        StandInServer.signIn();
        service = StandInServer.bindMediaService();
        // The private field is read by reflection, and its callback must be in
        // SessionTransportShadow.session before any transport control is used, because the shadow
        // calls it without a null check.
        PlaybackManager manager = ReflectionHelpers.getField(service.get(), "mPlaybackManager");
        SessionTransportShadow.session = manager.getMediaSessionCallback();
        ComponentName component = new ComponentName(StandInServer.app(), MediaService.class);
        // The default ConnectionCallback does nothing, so the connection is detected by polling
        // isConnected rather than by a callback.
        browser = new MediaBrowserCompat(StandInServer.app(), component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        runUntil(browser::isConnected);
    }

    /**
     * Tries up to 300 times, each advancing the main looper's clock by 50 ms and sleeping 10 ms of
     * real time so other threads can run; that caps the wait at 15 s of looper time, after which
     * the assertion fails with "timed out".
     */
    private void runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Subscribes, waits for the first onChildrenLoaded, unsubscribes, and flattens each item to
     * "mediaId|title", so a whole level compares with one assertEquals or contains.
     */
    private List<String> children(String parentId) throws InterruptedException {
        AtomicReference<List<MediaBrowserCompat.MediaItem>> result = new AtomicReference<>();
        browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.set(children);
            }
        });
        runUntil(() -> result.get() != null);
        browser.unsubscribe(parentId);
        List<String> ids = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : result.get()) {
            ids.add(item.getMediaId() + "|" + item.getDescription().getTitle());
        }
        return ids;
    }

    @Test
    public void browseTheLibrary() throws Exception {
        // A connection from this app's own package gets MEDIA_ID_ROOT as its root id.
        assertEquals(MediaService.MEDIA_ID_ROOT, browser.getRoot());
        assertEquals(Arrays.asList("__MEDIA_ID_SUGGESTIONS__|Suggestions", "__MEDIA_ID_LIBRARY__|Library",
                "__MEDIA_ID_PLAYLIST__|Playlists"), children(browser.getRoot()));
        assertTrue(children(MediaService.MEDIA_ID_SUGGESTIONS).contains("standin-server/__LATEST__|Latest Music"));
        // Ids nest as server id, then category, then item, so a child's id from one level is the
        // parent id to subscribe to at the next.
        assertTrue(children("standin-server/__LATEST__").contains("standin-server/song520|Track 520"));

        assertEquals(Arrays.asList("standin-server|Stand-in"), children(MediaService.MEDIA_ID_LIBRARY));
        assertTrue(children("standin-server").contains("standin-server/__USER_VIEW__/music|Music"));
        assertTrue(children("standin-server/__USER_VIEW__/music").contains("standin-server/__USER_VIEW__/music/__SONGS__|Songs"));
        assertTrue(children("standin-server/__USER_VIEW__/music/__ALBUMS__").containsAll(
                Arrays.asList("standin-server/album1|First Light", "standin-server/album2|Second Wind")));
        assertTrue(children("standin-server/__USER_VIEW__/music/__ARTISTS__").contains("standin-server/__ARTISTS__/artist1|Alpha Band"));
        assertTrue(children("standin-server/__USER_VIEW__/music/__GENRES__").contains("standin-server/__GENRES__/genre1|Rock"));

        // 520 songs: a page of 500 with a link to the next page, which holds the rest
        List<String> songs = children("standin-server/__USER_VIEW__/music/__SONGS__");
        assertTrue(songs.contains("standin-server/song500|Track 500"));
        // The query counts pages from zero and the title counts them from one, so "?page=1" is
        // titled "(2/2)".
        assertTrue(songs.contains("standin-server/__USER_VIEW__/music/__SONGS__?page=1|Next Page (2/2)"));
        List<String> next = children("standin-server/__USER_VIEW__/music/__SONGS__?page=1");
        // The second page has the last song but not the last song of the first page, so the two
        // pages do not overlap at the 500 boundary.
        assertTrue(next.contains("standin-server/song520|Track 520") && !next.contains("standin-server/song500|Track 500"));

        // Songs inside a playlist get the playlist's id plus their own id, so the same song in two
        // playlists has two distinct media ids.
        assertEquals(Arrays.asList("standin-server/__PLAYLIST__/playlist1|Road Mix"), children(MediaService.MEDIA_ID_PLAYLIST));
        // in the playlist's own order
        assertEquals(Arrays.asList("standin-server/__PLAYLIST__/playlist1/song1|Track 001",
                "standin-server/__PLAYLIST__/playlist1/song13|Track 013", "standin-server/__PLAYLIST__/playlist1/song2|Track 002"),
                children("standin-server/__PLAYLIST__/playlist1").subList(2, 5));
    }

    @Test
    public void aFewPercentPlayedIsNotFullyPlayed() throws Exception {
        // Reports a position of 3% of song13's run time; with 1,000,000 ticks it would be
        // 1,000,000 * 3 / 100 = 30,000, multiplied before dividing so integer division loses
        // nothing.
        long runTicks = new org.json.JSONObject(StandInServer.http("GET", "/emby/Users/user1/Items/song13?api_key=token-user1", null)).getLong("RunTimeTicks");
        StandInServer.http("POST", "/emby/Sessions/Playing/Progress?api_key=token-user1", "{\"ItemId\":\"song13\",\"PositionTicks\":" + runTicks * 3 / 100 + "}");
        AtomicReference<List<MediaBrowserCompat.MediaItem>> result = new AtomicReference<>();
        browser.subscribe("standin-server/__PLAYLIST__/playlist1", new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String id, List<MediaBrowserCompat.MediaItem> children) {
                result.set(children);
            }
        });
        runUntil(() -> result.get() != null);
        // Index 3 is song13, the second of the three playlist entries compared through subList(2,
        // 5) in browseTheLibrary.
        Bundle extras = result.get().get(3).getDescription().getExtras();
        assertEquals("standin-server/__PLAYLIST__/playlist1/song13", result.get().get(3).getMediaId());
        // Completion is read back as a fraction of the run time, 0.03, not as 3, within 0.001.
        assertEquals(0.03, extras.getDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE"), 0.001);
        // A 3% position leaves the playback status at 0, the same value expected for an item not
        // marked played.
        assertEquals(0, extras.getInt("android.media.extra.PLAYBACK_STATUS"));
    }

    @Test
    public void searchAndPlayFromMediaId() throws Exception {
        List<String> found = new ArrayList<>();
        // The queries match a song title, an artist name and an album title; results of all three
        // are appended in order, so the expected list holds one hit per query.
        for (String query : new String[]{"Track 011", "Alpha", "First"}) {
            AtomicReference<List<MediaBrowserCompat.MediaItem>> result = new AtomicReference<>();
            browser.search(query, new Bundle(), new MediaBrowserCompat.SearchCallback() {
                @Override
                public void onSearchResult(String q, Bundle extras, List<MediaBrowserCompat.MediaItem> items) {
                    result.set(items);
                }
            });
            runUntil(() -> result.get() != null);
            for (MediaBrowserCompat.MediaItem item : result.get()) {
                // Songs come back playable, while artists and albums come back browsable and must
                // be subscribed to instead.
                found.add(item.getMediaId() + (item.isPlayable() ? " playable" : " browsable"));
            }
        }
        assertEquals(Arrays.asList("standin-server/song11 playable", "standin-server/__ARTISTS__/artist1 browsable",
                "standin-server/album1 browsable"), found);

        // Playing from a media id is behind the premium check, which nothing passes
        MediaControllerCompat controller = new MediaControllerCompat(StandInServer.app(), browser.getSessionToken());
        controller.getTransportControls().playFromMediaId("standin-server/song1", new Bundle());
        // The failure arrives as STATE_ERROR with a message, not as an exception, so the test
        // waits on the state.
        runUntil(() -> controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_ERROR);
        assertTrue(controller.getPlaybackState().getErrorMessage().toString().contains("Premiere is required"));
    }

    @Test
    public void onlyThisAppAndListedCallersSeeTheLibrary() {
        // Maps each uid to a package so onGetRoot can check that the package a caller names
        // belongs to its uid.
        ShadowPackageManager packages = shadowOf(StandInServer.app().getPackageManager());
        packages.setPackagesForUid(20001, "com.google.android.projection.gearhead");
        packages.setPackagesForUid(20002, "org.example.player");
        MediaService mediaService = service.get();
        // Calling onGetRoot directly skips binding; a listed package under the uid that owns it
        // gets the full root, with null root hints.
        assertEquals(MediaService.MEDIA_ID_ROOT, mediaService.onGetRoot("com.google.android.projection.gearhead", 20001, null).getRootId());
        // a listed package name claimed by a uid that does not own it, and a package not listed
        assertEquals(MediaService.MEDIA_ID_EMPTY_ROOT, mediaService.onGetRoot("com.google.android.projection.gearhead", 20002, null).getRootId());
        assertEquals(MediaService.MEDIA_ID_EMPTY_ROOT, mediaService.onGetRoot("org.example.player", 20002, null).getRootId());
    }
}
