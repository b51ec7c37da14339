package com.mb.android.media.tv;

import static com.mb.android.apiinteraction.StandInServer.app;
import static com.mb.android.apiinteraction.StandInServer.http;
import static com.mb.android.apiinteraction.StandInServer.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.android.providers.tv.TvProvider;
import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(AppTestRunner.class)
public class RecommendationManagerTest {

    /** "column|column" of each row, in the provider's order. */
    private static List<String> rows(Uri uri, String... columns) {
        // Each row becomes its column values joined by "|", and a null column reads as "null". For
        // example, a movie with no episode title gives "Test Pattern|null|7". The cursor is closed
        // by try-with-resources.
        List<String> rows = new ArrayList<>();
        try (Cursor cursor = app().getContentResolver().query(uri, columns, null, null, null)) {
            while (cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < columns.length; i++) {
                    row.append(i == 0 ? "" : "|").append(cursor.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /**
     * Program rows read as title|episode title|channel id.
     */
    private static final String[] PROGRAM = {TvContract.PreviewPrograms.COLUMN_TITLE,
            TvContract.PreviewPrograms.COLUMN_EPISODE_TITLE, TvContract.PreviewPrograms.COLUMN_CHANNEL_ID};
    /**
     * Watch Next rows read as row id|content id. Comparing whole rows also catches rows that were
     * deleted and inserted again.
     */
    private static final String[] WATCH_NEXT = {TvContract.WatchNextPrograms._ID, TvContract.WatchNextPrograms.COLUMN_CONTENT_ID};

    /** Runs the main thread's tasks until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 400 rounds with a 50 ms sleep each, so about 20 s plus the idle time. The
        // assertion afterwards fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void startPublishesContinueWatchingAndEpisodeEndRefreshesIt() throws Exception {
        // The device reports the live TV feature, and TvProvider answers under
        // TvContract.AUTHORITY, so the app's writes and the test's queries reach the same
        // provider.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LIVE_TV, true);
        Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        signIn();
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), MediaService.class));

        // Only the activity is started here, so whatever publishes the rows is started from it.
        Robolectric.buildActivity(MainActivity.class).setup();

        Uri programsUri = TvContractCompat.PreviewPrograms.CONTENT_URI;
        // The first publish is complete once there are two preview programs and two Watch Next
        // rows.
        until(() -> rows(programsUri, PROGRAM).size() == 2 && rows(TvContractCompat.WatchNextPrograms.CONTENT_URI, WATCH_NEXT).size() == 2);
        List<String> channels = rows(TvContractCompat.Channels.CONTENT_URI, TvContract.Channels._ID,
                TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, TvContract.Channels.COLUMN_BROWSABLE);
        assertEquals(1, channels.size());
        // The first column is _ID. The pipe is escaped because split takes a regular expression.
        String channelId = channels.get(0).split("\\|")[0];
        // Exactly one channel: its internal provider id is CONTINUE_WATCHING and it is browsable
        // (1).
        assertEquals(channelId + "|CONTINUE_WATCHING|1", channels.get(0));
        assertTrue(rows(programsUri, PROGRAM).contains("Test Pattern|null|" + channelId));
        assertTrue(rows(programsUri, PROGRAM).contains("Loopback Street|Pilot|" + channelId));
        // A snapshot of Watch Next before the change, used below to see which rows survive.
        List<String> watchNext = rows(TvContractCompat.WatchNextPrograms.CONTENT_URI, WATCH_NEXT);

        // The first episode is watched to the end and the second one started.
        http("POST", "/emby/Sessions/Playing/Stopped", "{\"ItemId\":\"episode1\",\"PositionTicks\":999999999999}");
        // episode2 gets a progress report so that the server lists it as started.
        http("POST", "/emby/Sessions/Playing/Progress", "{\"ItemId\":\"episode2\",\"PositionTicks\":10000000}");
        // The same broadcast the app would receive at the end of playback, tagged as an Episode.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("com.mb.android.ACTION_PLAYBACK_END").putExtra("itemType", "Episode"));

        // Waits until the episode program shows the second episode, the movie program remains,
        // Watch Next still has two rows, and those rows differ from the snapshot.
        until(() -> rows(programsUri, PROGRAM).containsAll(Arrays.asList("Loopback Street|Second Hop|" + channelId, "Test Pattern|null|" + channelId))
                && rows(TvContractCompat.WatchNextPrograms.CONTENT_URI, WATCH_NEXT).size() == 2
                && !rows(TvContractCompat.WatchNextPrograms.CONTENT_URI, WATCH_NEXT).equals(watchNext));
        // Still two programs and one channel, so the refresh replaced the rows instead of adding
        // to them.
        assertEquals(2, rows(programsUri, PROGRAM).size());
        assertEquals(1, rows(TvContractCompat.Channels.CONTENT_URI, TvContract.Channels._ID).size());

        // Watch Next keeps the movie's row, drops the finished episode and adds the next one.
        List<String> next = rows(TvContractCompat.WatchNextPrograms.CONTENT_URI, WATCH_NEXT);
        // An old row survives only if its content id ends in "/movie1". The finished episode's row
        // is gone even though a new row has the same count.
        for (String row : watchNext) {
            assertEquals(row.endsWith("/movie1"), next.contains(row));
        }
        // This relies on the provider's row order putting the new episode's row second.
        assertTrue(next.get(1).endsWith("standin-server/episode2"));
    }
}
