/*
 * Tests the app's HTTPS client against a self-signed local server. A certificate is trusted only
 * when its name is in the accepted list and the certificate was stored under that name, and a
 * stored certificate still works when the client is built afresh. startServer serves "{}" on every
 * path using the key in a PKCS12 resource. get sends one request through RequestHelper and waits
 * for it, and a refused connection surfaces as the ExecutionException the tests catch. The class
 * runs with Conscrypt turned off.
 */
package com.mb.android.networking;

import static com.mb.android.apiinteraction.StandInServer.app;
import static com.mb.android.apiinteraction.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.http.SslCertificate;

import androidx.media3.datasource.cache.Cache;

import com.mb.android.AppTestRunner;
import com.mb.android.MainActivity;
import com.mb.android.apiinteraction.RequestHelper;
import com.mb.android.apiinteraction.StandInServer;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.logging.AppLogger;
import com.mb.android.media.VideoManager;
import com.mb.android.sync.AppSettings;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(AppTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CertificateManagerTest {

    /**
     * The same password opens the key store in keys() and unlocks its key in startServer.
     */
    private static final char[] PASSWORD = "standin".toCharArray();

    /** A server with a self-signed certificate issued to "standin-server", reached as 127.0.0.1. */
    private static HttpsServer startServer(KeyStore keys) throws Exception {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its own certificate. The null trust
        // managers and random source leave those to TLSContext's defaults.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which get reads back from the server's address.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // The length 2 matches the two bytes of "{}".
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    private static String get(HttpsServer server) throws Exception {
        HttpRequest request = new HttpRequest();
        request.setUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/emby/system/info/public");
        // Blocks until the response callback fires and returns the body, or throws the
        // ExecutionException that the tests expect on failure.
        return await((Response<String> r) -> RequestHelper.getString(app(), request, AppLogger.getLogger(app()), r));
    }

    private KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // "standin.p12" is loaded as a resource beside this class, and its key entry is the
        // "standin" alias read by the tests.
        keys.load(getClass().getResourceAsStream("standin.p12"), PASSWORD);
        return keys;
    }

    @Test
    public void acceptedCertificateIsTrustedByTheAppsClient() throws Exception {
        KeyStore keys = keys();
        HttpsServer server = startServer(keys);
        try {
            try {
                get(server);
                // Before anything is accepted, the self-signed certificate must be refused.
                fail("an unknown certificate was trusted");
            } catch (ExecutionException expected) {
            }

            // The accepted list is a JSON array of names. Storing the certificate under the same
            // name is what makes the next request pass.
            new AppSettings(app()).set("acceptedCertificates", "[\"standin-server\"]");
            app().getCertificateManager().storeSSLCertificate("standin-server", new SslCertificate((X509Certificate) keys.getCertificate("standin")));

            assertEquals("{}", get(server));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void certificateStoredForAnotherNameDoesNotPassForThisHost() throws Exception {
        KeyStore keys = keys();
        HttpsServer server = startServer(keys);
        try {
            // The stored certificate's name is only a part of the one accepted entry
            new AppSettings(app()).set("acceptedCertificates", "[\"standin-server.lan\"]");
            // The certificate is stored under "standin-server", which is not an entry of the
            // accepted list, so the request must fail.
            app().getCertificateManager().storeSSLCertificate("standin-server", new SslCertificate((X509Certificate) keys.getCertificate("standin")));
            get(server);
            fail("a certificate issued to standin-server was taken for 127.0.0.1");
        } catch (ExecutionException expected) {
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void certificateStoredInAnEarlierRunIsTrustedAfterTheStart() throws Exception {
        KeyStore keys = keys();
        HttpsServer server = startServer(keys);
        try {
            // An earlier run stored the certificate and kept an offline image and the subtitle font
            new AppSettings(app()).set("acceptedCertificates", "[\"standin-server\"]");
            // A new CertificateManager is used in place of the app's own, playing the part of an
            // earlier run's instance.
            new CertificateManager(app()).storeSSLCertificate("standin-server", new SslCertificate((X509Certificate) keys.getCertificate("standin")));
            File poster = new File(app().getFilesDir(), "metadata/poster.jpg");
            // The poster and the font stand for files that the cache sweep must leave alone. Both
            // are checked after the start.
            assertTrue(poster.getParentFile().mkdirs() && poster.createNewFile());
            File font = new File(app().getFilesDir(), VideoManager.SubtitleFontFileName);
            assertTrue(font.createNewFile());

            // The start opens the download cache, which sweeps its folder once it is initialised
            StandInServer.bindMediaService();
            Robolectric.buildActivity(MainActivity.class).setup();
            Cache cache = ReflectionHelpers.getField(app().getExoDownloadHelper(), "downloadCache");
            // A call on the initialised cache, after which the two files must still exist.
            cache.getCacheSpace();
            assertTrue(poster.exists() && font.exists());

            // The app's client reads the store anew, as in the next run
            ReflectionHelpers.setField(app(), "certificateManager", null);
            app().resetOkHttpClient();
            assertEquals("{}", get(server));
        } finally {
            server.stop(0);
        }
    }
}
