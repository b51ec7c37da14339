/*
 * Checks a TLS server's host names. Any name the app settings list as an accepted certificate is
 * let through; otherwise the check is passed to the strict hostname verifier.
 */
package com.mb.android.networking;

import android.content.Context;

import com.mb.android.sync.AppSettings;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.StrictHostnameVerifier;

public class CompositeHostnameVerifier extends AbstractVerifier {

    private final StrictHostnameVerifier strictHostnameVerifier;
    private final Context context;

    CompositeHostnameVerifier(Context context) {
        this.context = context;
        this.strictHostnameVerifier = new StrictHostnameVerifier();
    }

    /**
     * Tries the requested host first, then each common name, then each subject alternative name,
     * and returns without error on the first accepted name; null arrays are skipped. The settings
     * are read again on every call, so a newly accepted host takes effect without building a new
     * verifier. Only when no name matches does the strict check run, which throws SSLException on
     * a mismatch.
     */
    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        // Get list of accepted certificates
        AppSettings settings = new AppSettings(context);
        // Accept names that are entries of the accepted certificates
        if (settings.isCertificateAccepted(host))
            return;
        if (cns != null)
            for (String cn : cns) {
                if (settings.isCertificateAccepted(cn))
                    return;
            }
        if (subjectAlts != null)
            for (String s : subjectAlts) {
                if (settings.isCertificateAccepted(s))
                    return;
            }
        // Use regular strict hostname verifier
        this.strictHostnameVerifier.verify(host, cns, subjectAlts);
    }
}
