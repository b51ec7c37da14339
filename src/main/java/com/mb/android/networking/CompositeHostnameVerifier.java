package com.mb.android.networking;

import android.content.Context;

import com.mb.android.model.extensions.StringHelper;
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

    @Override
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
        // Get list of accepted certificates
        String aceptedCertificates = new AppSettings(context).getAceptedCertificates(context);
        // Accept names that appear in the accepted certificates
        if (StringHelper.IndexOfIgnoreCase(aceptedCertificates, host) != -1)
            return;
        if (cns != null)
            for (String cn : cns) {
                if (StringHelper.IndexOfIgnoreCase(aceptedCertificates, cn) != -1)
                    return;
            }
        if (subjectAlts != null)
            for (String s : subjectAlts) {
                if (StringHelper.IndexOfIgnoreCase(aceptedCertificates, s) != -1)
                    return;
            }
        // Use regular strict hostname verifier
        this.strictHostnameVerifier.verify(host, cns, subjectAlts);
    }
}
