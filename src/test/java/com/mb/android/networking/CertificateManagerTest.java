package com.mb.android.networking;

import static com.mb.android.apiinteraction.StandInServer.app;
import static com.mb.android.apiinteraction.StandInServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.http.SslCertificate;

import com.mb.android.apiinteraction.RequestHelper;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.logging.AppLogger;
import com.mb.android.sync.AppSettings;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CertificateManagerTest {

    @Test
    public void acceptedCertificateIsTrustedByTheAppsClient() throws Exception {
        // A server with a self-signed certificate issued to "standin-server", reached as 127.0.0.1.
        char[] password = "standin".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(getClass().getResourceAsStream("standin.p12"), password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        server.start();
        try {
            HttpRequest request = new HttpRequest();
            request.setUrl("https://127.0.0.1:" + server.getAddress().getPort() + "/emby/system/info/public");
            try {
                await((Response<String> r) -> RequestHelper.getString(app(), request, AppLogger.getLogger(app()), r));
                fail("an unknown certificate was trusted");
            } catch (ExecutionException expected) {
            }

            new AppSettings(app()).set("acceptedCertificates", "[\"standin-server\"]");
            app().getCertificateManager().storeSSLCertificate("standin-server", new SslCertificate((X509Certificate) keys.getCertificate("standin")));

            assertEquals("{}", await((Response<String> r) -> RequestHelper.getString(app(), request, AppLogger.getLogger(app()), r)));
        } finally {
            server.stop(0);
        }
    }
}
