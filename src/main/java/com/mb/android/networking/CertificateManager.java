/*
 * Keeps a key store of certificates the user has accepted, saved to a file, and builds TLS objects
 * that trust those certificates alongside the system defaults. The constructor loads the store or
 * creates an empty one. storeSSLCertificate adds an entry, writes the whole store back to
 * app-private storage, drops the cached socket factory and trust manager, and reinstalls the
 * process-wide HttpsURLConnection defaults. The socket factory and trust manager are built
 * together on first use from a composite trust manager and cached in two fields, so any getter
 * called after a store sees the new certificate. Hostname checks go through a composite verifier
 * that is created anew on each call.
 */
package com.mb.android.networking;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.util.Pair;

import com.mb.android.MainApp;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CertificateManager {

    private final Context context;
    private final KeyStore keyStore;
    private SSLSocketFactory sslSocketFactory;
    private X509TrustManager x509TrustManager;
    /**
     * File name in the app's private files directory, used both for reading and for writing the
     * store.
     */
    private static final String CERT_STORE = "cert.keystore";
    private static final String CERT_STORE_PASS = "__SSAP_EROTS_TREC__";

    public CertificateManager(Context context) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        this.context = context;
        this.keyStore = initKeyStore(context);
    }

    /**
     * File.length returns 0 both for an absent file and for an empty one, so either case means
     * nothing was ever saved and an empty in-memory store is started; the file stays empty until
     * the first store call.
     */
    private KeyStore initKeyStore(Context context) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        File certStoreFile = context.getFileStreamPath(CERT_STORE);

        if (certStoreFile.length()==0){
            if (!certStoreFile.exists())
                certStoreFile.createNewFile();
            ks.load(null);

        } else {
            // A nonempty file is read with the fixed store password; a wrong password or a corrupt
            // file makes load throw IOException, which propagates out of the constructor.
            try (FileInputStream in = context.openFileInput(CERT_STORE)) {
                ks.load(in, CERT_STORE_PASS.toCharArray());
            }

        }

        return ks;
    }

    public void storeSSLCertificate(String certAlias, SslCertificate sslCertificate) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException, IOException {
        Certificate x509Cert = getX509Certificate(sslCertificate);

        if (x509Cert == null)
            return;//null pointer exception

        // An existing certificate entry under the same alias is overwritten rather than
        // duplicated.
        keyStore.setCertificateEntry(certAlias, x509Cert);

        // Store certificates to file
        try (FileOutputStream out = context.openFileOutput(CERT_STORE, Context.MODE_PRIVATE)) {
            // MODE_PRIVATE truncates the file, so the entire store, not just the new entry, is
            // rewritten on each call.
            keyStore.store(out, CERT_STORE_PASS.toCharArray());
        }

        // Reset ssl socket factory
        sslSocketFactory = null;
        // Both caches are cleared so the next call rebuilds them from the updated key store, and
        // the default setup on the next line triggers that rebuild at once.
        x509TrustManager = null;
        setDefaultTrustedCertificateAuthorities();
        // The app's shared client is built anew with the new trust manager on its next use
        ((MainApp) context.getApplicationContext()).resetOkHttpClient();
    }

    /**
     * Rebuilds both objects whenever either one is missing, so the factory and trust manager
     * returned always come from the same SSLContext and the same key store state.
     */
    private Pair<SSLSocketFactory, X509TrustManager> getSSLSocketFactoryTrustManagerPair() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        if (sslSocketFactory == null || x509TrustManager == null) {
            x509TrustManager = CompositeX509TrustManager.getCompositeTrustManager(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{x509TrustManager}, null);
            sslSocketFactory = sslContext.getSocketFactory();
        }
        return new Pair<>(sslSocketFactory, x509TrustManager);
    }

    public SSLSocketFactory getSslSocketFactory() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return getSSLSocketFactoryTrustManagerPair().first;
    }

    public X509TrustManager getX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
        return getSSLSocketFactoryTrustManagerPair().second;
    }

    public HostnameVerifier getHostnameVerifier() {
        return new CompositeHostnameVerifier(this.context);
    }

    /**
     * Reads the encoded X.509 bytes from the Bundle that saveState writes; missing bytes or a
     * parse failure yield null, and storeSSLCertificate then returns without storing anything.
     */
    private Certificate getX509Certificate(SslCertificate sslCertificate) {
        Bundle bundle = SslCertificate.saveState(sslCertificate);
        byte[] bytes = bundle.getByteArray("x509-certificate");
        if (bytes == null) {
            return null;
        } else {
            try {
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                return certFactory.generateCertificate(new ByteArrayInputStream(bytes));
            } catch (CertificateException e) {
                return null;
            }
        }
    }

    /**
     * Changes the defaults for every HttpsURLConnection the process opens from then on, not only
     * for callers of this class.
     */
    public void setDefaultTrustedCertificateAuthorities() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
        // Set the default socket factory and hostname verifier
        HttpsURLConnection.setDefaultSSLSocketFactory(getSslSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(getHostnameVerifier());
    }

}
