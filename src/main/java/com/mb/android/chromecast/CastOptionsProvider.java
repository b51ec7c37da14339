/*
 * Gives the Cast framework its options; the manifest names this class under
 * com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME. The code holds no id of its own
 * receiver application (it only names the message namespace, Chromecast.NAMESPACE), so the
 * default media receiver is named: it finds the Cast devices, and a receiver that listens on the
 * namespace is needed for the page's messages to be acted on.
 */
package com.mb.android.chromecast;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
