/*
 * Stores every setting as a string in one private preferences file and parses it on read, falling
 * back to a default when the value is missing or unusable. The page reaches set and get only for
 * names in PAGE_SETTINGS. Typed getters turn the strings into booleans, numbers, arrays or a
 * SubtitleStyles object. A few keys lie outside that list and are touched only from app code.
 */
package com.mb.android.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.mb.android.CameraUploadWorker;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.media.SubtitleStyles;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Arrays;
import java.util.List;

/**
 * The app's settings, kept in its preferences. The page sets them by name through set(name,
 * value); the premiere status has no setter here and is only read.
 */
public class AppSettings {

    private static final String PREFS = "AppSettings";
    /**
     * Prefix for per-server premiere flags, stored as booleans under this prefix plus the server
     * id.
     */
    private static final String PREMIERE_PREFIX = "premiere_";

    /** The names the page may set; each getter below reads one of them. */
    private static final List<String> PAGE_SETTINGS = Arrays.asList(
            "acceptedCertificates", "cameraUploadServers", "saveStreamServers", "skipBackLength",
            "skipForwardLength", "subtitleStyles", "syncActive", "themeSongVolume",
            "downloadProgressEnabled", "enableLogging", "refreshRateSwitching", "resolutionSwitching",
            "syncOnlyOnWifi", "cameraUploadOnlyOnWifi", "syncPath");

    private final Context context;
    private final SharedPreferences prefs;

    public AppSettings(Context context) {
        // Keeps the application context when there is one, so the stored reference lives as long
        // as the app rather than one screen.
        this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public boolean set(String name, String value) {
        // Unknown names, null included, write nothing and return false.
        if (!PAGE_SETTINGS.contains(name)) {
            return false;
        }
        // commit writes synchronously, so the value is on disk before true is returned and before
        // the worker below is scheduled; a null value removes the key.
        prefs.edit().putString(name, value).commit();
        if ("cameraUploadServers".equals(name) || "cameraUploadOnlyOnWifi".equals(name)) {
            CameraUploadWorker.scheduleWork(context);
        }
        return true;
    }

    @JavascriptInterface
    public String get(String name) {
        return PAGE_SETTINGS.contains(name) ? prefs.getString(name, null) : null;
    }

    private boolean getBoolean(String name, boolean defaultValue) {
        String value = prefs.getString(name, null);
        // Missing or empty keeps the default. Otherwise parseBoolean decides, so "TRUE" is true
        // and "yes" or "1" is false.
        return value == null || value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    private long getLong(String name, long defaultValue) {
        try {
            // The default is passed as a string, so a missing key parses back to it; text such as
            // "" or "2.5" throws and also yields the default.
            return Long.parseLong(prefs.getString(name, String.valueOf(defaultValue)));
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    private String[] getStringArray(String name) {
        String value = prefs.getString(name, null);
        if (value == null || value.isEmpty()) {
            return new String[0];
        }
        try {
            // A JSON array is tried first: ["a","b"] gives {"a","b"}.
            JSONArray array = new JSONArray(value);
            String[] result = new String[array.length()];
            for (int i = 0; i < result.length; i++) {
                result[i] = array.getString(i);
            }
            return result;
        } catch (JSONException ex) {
            // Not JSON, so the value is treated as comma-separated: "a,b" gives {"a","b"}, and
            // spaces after commas are kept.
            return value.split(",");
        }
    }

    public String getAceptedCertificates(Context context) {
        return prefs.getString("acceptedCertificates", "");
    }

    /**
     * Whether the name or host is one of the accepted certificates' entries, ignoring case.
     */
    public boolean isCertificateAccepted(String name) {
        // A null name matches nothing, since equalsIgnoreCase(null) is false.
        for (String accepted : getStringArray("acceptedCertificates")) {
            if (accepted.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    public String[] getCameraUploadServers() {
        return getStringArray("cameraUploadServers");
    }

    public String[] getSaveStreamServers() {
        return getStringArray("saveStreamServers");
    }

    public long getSkipBackLength() {
        return getLong("skipBackLength", 10000);
    }

    public long getSkipForwardLength() {
        return getLong("skipForwardLength", 30000);
    }

    public SubtitleStyles getSubtitleStyles() {
        String value = prefs.getString("subtitleStyles", null);
        // A missing key, or a null result from the deserializer, gives a default SubtitleStyles.
        SubtitleStyles styles = value == null ? null : new GsonJsonSerializer().DeserializeFromString(value, SubtitleStyles.class);
        return styles == null ? new SubtitleStyles() : styles;
    }

    public boolean getSyncActive() {
        return getBoolean("syncActive", true);
    }

    public int getThemeSongVolume() {
        // Read as a long and cast to int; default 30.
        return (int) getLong("themeSongVolume", 30);
    }

    public boolean getDownloadProgressEnabled() {
        return getBoolean("downloadProgressEnabled", true);
    }

    public static boolean getEnableLogging(Context context) {
        // Static, so it works without an instance; it builds a throwaway AppSettings over the same
        // file.
        return new AppSettings(context).getBoolean("enableLogging", false);
    }

    public boolean getRefreshRateSwitchingEnabled() {
        return getBoolean("refreshRateSwitching", true);
    }

    public boolean getResolutionSwitchingEnabled() {
        return getBoolean("resolutionSwitching", false);
    }

    public boolean getSyncOnlyOnWifi() {
        return getBoolean("syncOnlyOnWifi", true);
    }

    public boolean getCameraUploadOnlyOnWifi() {
        return getBoolean("cameraUploadOnlyOnWifi", true);
    }

    public String getSyncPath() {
        return prefs.getString("syncPath", null);
    }

    /**
     * Not in PAGE_SETTINGS, so the page cannot read or write it; the setter below uses apply,
     * which writes to disk in the background.
     */
    public String getLastPlayedQueue() {
        return prefs.getString("lastPlayedQueue", null);
    }

    public void setLastPlayedQueue(String value) {
        prefs.edit().putString("lastPlayedQueue", value).apply();
    }

    public boolean hasPremiereStatus(String serverId) {
        // Read with getBoolean rather than as a page string; a null serverId reads the key
        // "premiere_null".
        return prefs.getBoolean(PREMIERE_PREFIX + serverId, false);
    }
}
