/*
 * Publishes a channel by inserting its row, then stores its logo and, when asked, requests that it
 * be made browsable. The order matters, because both later steps need the id that the insert
 * returns. The internal id stored in the row lets LoadPublishedChannels match the provider's row
 * back to the app's channel.
 */
package com.mb.android.media.tv;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.tvprovider.media.tv.ChannelLogoUtils;
import androidx.tvprovider.media.tv.TvContractCompat;

import com.mb.android.MainActivity;
import com.mb.android.model.logging.ILogger;

public class OreoChannelHelper {

    /**
     * Not instantiable; only the static method is used.
     */
    private OreoChannelHelper() {
    }

    /**
     * Publishes a preview channel of the app, with the logo from logoResId, that opens the app.
     * A browsable channel is asked to be shown on the home screen. Returns the channel id.
     */
    public static long addChannel(Context context, ILogger logger, String internalId, String displayName, String description, int logoResId, boolean browsable) {
        ContentValues values = new ContentValues();
        values.put(TvContractCompat.Channels.COLUMN_TYPE, TvContractCompat.Channels.TYPE_PREVIEW);
        values.put(TvContractCompat.Channels.COLUMN_DISPLAY_NAME, displayName);
        values.put(TvContractCompat.Channels.COLUMN_DESCRIPTION, description);
        // The app link is MainActivity's intent written as an intent: URI, so it can be stored in
        // the provider as a string.
        values.put(TvContractCompat.Channels.COLUMN_APP_LINK_INTENT_URI, new Intent(context, MainActivity.class).toUri(Intent.URI_INTENT_SCHEME));
        // LoadPublishedChannels reads this column back as OreoChannel's internal id.
        values.put(TvContractCompat.Channels.COLUMN_INTERNAL_PROVIDER_ID, internalId);

        Uri channelUri = context.getContentResolver().insert(TvContractCompat.Channels.CONTENT_URI, values);
        // parseId reads the id from the returned Uri's last path segment; a null Uri from a failed
        // insert throws here, before the logo is stored.
        long channelId = ContentUris.parseId(channelUri);

        // The logo resource is decoded to a bitmap and stored against the new channel id.
        ChannelLogoUtils.storeChannelLogo(context, channelId, BitmapFactory.decodeResource(context.getResources(), logoResId));
        if (browsable) {
            TvContractCompat.requestChannelBrowsable(context, channelId);
        }

        logger.Info("Added channel %s with id %d", internalId, channelId);
        return channelId;
    }
}
