package com.mb.android.webviews;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.R;
import com.mb.android.media.MediaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(AppTestRunner.class)
public class SystemDownloadHandlerTest {

    @Test
    public void webViewDownloadsAreQueuedUnderUniqueCleanedNames() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(new ComponentName(app, MediaService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadListener listener = shadowOf((WebView) activity.findViewById(R.id.webview)).getDownloadListener();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));

        listener.onDownloadStart("http://127.0.0.1:8096/files/1", "TestAgent", "attachment; filename=\"re\u0007port.pdf\"", "application/pdf", 10);
        listener.onDownloadStart("http://127.0.0.1:8096/files/2", "TestAgent", "attachment; filename=\"re\u0007port.pdf\"", "application/pdf", 10);
        listener.onDownloadStart("ftp://127.0.0.1/report.pdf", "TestAgent", null, "application/pdf", 10);

        assertEquals(2, downloads.getRequestCount());
        assertEquals("Only HTTP and HTTPS downloads are supported.", ShadowToast.getTextOfLatestToast());
        assertEquals("re_port.pdf", shadowOf(downloads.getRequest(0)).getTitle().toString());
        assertEquals("re_port (1).pdf", shadowOf(downloads.getRequest(1)).getTitle().toString());
        assertEquals("re_port (1).pdf", shadowOf(downloads.getRequest(1)).getDestination().getLastPathSegment());
    }

    @Test
    public void namesLoseTheirPathAndControlCharactersAndCountUpBeforeTheExtension() {
        assertEquals("a_b.txt", SystemDownloadHandler.sanitizeFilename("..\\x/a\tb.txt"));
        assertEquals("download", SystemDownloadHandler.sanitizeFilename("dir/.."));
        assertEquals("download", SystemDownloadHandler.sanitizeFilename("dir/"));

        Set<String> taken = new HashSet<>(Arrays.asList("archive.tar.gz", "archive.tar (1).gz", ".bashrc"));
        assertEquals("archive.tar (2).gz", SystemDownloadHandler.availableFilename("archive.tar.gz", taken::contains));
        assertEquals(".bashrc (1)", SystemDownloadHandler.availableFilename(".bashrc", taken::contains));
        assertEquals("new.txt", SystemDownloadHandler.availableFilename("new.txt", taken::contains));
    }
}
