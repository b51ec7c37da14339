/*
 * Publishes Android launcher app shortcuts from a JSON array that JavaScript in a WebView passes
 * in, and clears them again. setAppShortcuts deserializes the string into AppShortcutInfo records.
 * It turns each record into a ShortcutInfo whose intent opens MainActivity with the
 * "ACTION_APPSHORTCUT" action and the record's id as an extra, then replaces the whole dynamic
 * shortcut set in one call. clearAppShortcuts removes every dynamic shortcut, and both methods
 * return silently below API 25 (N_MR1), where ShortcutManager does not exist.
 */
package com.mb.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.mb.android.model.serialization.IJsonSerializer;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHelper {

    private Context mContext;

    private IJsonSerializer jsonSerializer;

    public ShortcutHelper(Context context, IJsonSerializer jsonSerializer) {
        mContext = context;
        this.jsonSerializer = jsonSerializer;
    }

    /**
     * Holder that jsonSerializer fills for one shortcut entry; Label, LongLabel and Id are what
     * the builder below reads.
     */
    private class AppShortcutInfo {
        public String Label;

        public String getLongLabel() {
            return LongLabel;
        }

        public void setLongLabel(String longLabel) {
            this.LongLabel = longLabel;
        }

        public String LongLabel;

        public String getLabel() {
            return Label;
        }

        public void setLabel(String label) {
            this.Label = label;
        }

        public String Icon;

        public String getIcon() {
            return Icon;
        }

        public void setIcon(String icon) {
            this.Icon = icon;
        }

        public String Id;

        public String getId() {
            return Id;
        }

        public void setId(String id) {
            this.Id = id;
        }
    }

    @JavascriptInterface
    public void setAppShortcuts(String serializedShortCuts) {

        // ShortcutManager only exists from API 25, so older devices get no shortcuts and no error.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;

        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);

        // The empty array exists only so that infos.getClass() hands the serializer the
        // AppShortcutInfo[] array type to build.
        AppShortcutInfo[] infos = new AppShortcutInfo[0];
        AppShortcutInfo[] parsedInfos = jsonSerializer.DeserializeFromString(serializedShortCuts, infos.getClass());

        List<ShortcutInfo> shortcuts = new ArrayList<>();

        for (AppShortcutInfo parsedInfo : parsedInfos) {

            // Each shortcut gets its own intent, and the "shortcutid" extra lets MainActivity tell
            // which shortcut launched it.
            Intent intent = new Intent(mContext, MainActivity.class);
            intent.setAction("ACTION_APPSHORTCUT");
            intent.putExtra("shortcutid", parsedInfo.getId());

            // The shortcut id and the intent extra both come from getId(), and every shortcut uses
            // the same R.drawable.icon.
            shortcuts.add(
                    new ShortcutInfo.Builder(mContext, parsedInfo.getId())
                            .setShortLabel(parsedInfo.getLabel())
                            .setLongLabel(parsedInfo.getLongLabel())
                            .setIcon(Icon.createWithResource(mContext, R.drawable.icon))
                            .setIntent(intent)
                            .build());
        }

        // setDynamicShortcuts replaces the previous set, so shortcuts missing from this call
        // disappear; an empty JSON array therefore clears them all.
        shortcutManager.setDynamicShortcuts(shortcuts);
    }

    @JavascriptInterface
    public void clearAppShortcuts() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return;

        ShortcutManager shortcutManager = mContext.getSystemService(ShortcutManager.class);
        shortcutManager.removeAllDynamicShortcuts();

    }
}
