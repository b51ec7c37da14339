/*
 * Combines the platform's default trust manager with one backed by a given key store, and accepts
 * a certificate chain when any of them does. The constructor fills the list once, with the
 * defaults first. The check methods try each manager in order and return on the first success, and
 * getAcceptedIssuers joins the issuers of all of them.
 */
package com.mb.android.networking;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeX509TrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    public static X509TrustManager getCompositeTrustManager(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException {
        return new CompositeX509TrustManager(keyStore);
    }

    private CompositeX509TrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        // With a null key store the factory uses the system's default trust material, so this
        // first entry is the platform trust manager.
        addIfNotNull(getTrustManager(null));
        addIfNotNull(getTrustManager(keyStore));
    }

    private void addIfNotNull(X509TrustManager tm) {
        if (tm != null) {
            this.trustManagers.add(tm);
        }
    }

    /**
     * Returns the first X509TrustManager the factory produces, or null if there is none, which
     * addIfNotNull then leaves out of the list.
     */
    private X509TrustManager getTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Keeps only the latest failure. For example, if both the defaults and the custom store
        // reject the chain, the custom store's exception is the one thrown.
        CertificateException lastException = null;
        for (X509TrustManager tm : this.trustManagers) {
            try {
                tm.checkClientTrusted(x509Certificates, authType);
                return;
            } catch (CertificateException ex) {
                lastException = ex;
            }
        }
        if (lastException != null)
            throw lastException;
        // Reached only when the list is empty, so with no managers every chain is rejected.
        throw new CertificateException("Trust anchor for certification path not found.");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Uses the same first-success rule as for clients: a server certificate that the defaults
        // reject but that is held in the custom store passes on the second try.
        CertificateException lastException = null;
        for (X509TrustManager tm : this.trustManagers) {
            try {
                tm.checkServerTrusted(x509Certificates, authType);
                return;
            } catch (CertificateException ex) {
                lastException = ex;
            }
        }
        if (lastException != null)
            throw lastException;
        throw new CertificateException("Trust anchor for certification path not found.");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Issuers from every manager are merged as they are, without removing duplicates.
        List<X509Certificate> certificates = new ArrayList<>();
        for (X509TrustManager tm : this.trustManagers) {
            certificates.addAll(Arrays.asList(tm.getAcceptedIssuers()));
        }
        return certificates.toArray(new X509Certificate[certificates.size()]);
    }
}
