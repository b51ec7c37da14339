package com.mb.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.mb.android.model.logging.ILogger;

import java.util.UUID;

/**
 * What the app tells the server and the page about itself: its name and version, and this
 * device's id and name.
 */
public class AndroidAppHost {

    public static final String AppName = "Android Media";

    private static final String PREFS = "AndroidAppHost";
    private static final String KEY_DEVICE_ID = "deviceId";

    private final Context context;
    private final ILogger logger;

    public AndroidAppHost(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;
    }

    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same for
     * this installation.
     */
    public static synchronized String getDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getDeviceName(Context context, ILogger logger) {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return (manufacturer + " " + model).trim();
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "1.0" : info.versionName;
        } catch (Exception ex) {
            return "1.0";
        }
    }

    /** Chrome OS runs Android apps in ARC, whose audio output is stereo. */
    public static boolean isArc() {
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @JavascriptInterface
    public String getDeviceId() {
        return getDeviceId(context);
    }

    @JavascriptInterface
    public String getDeviceName() {
        return getDeviceName(context, logger);
    }

    @JavascriptInterface
    public String getAppVersion() {
        return getAppVersion(context);
    }

    @JavascriptInterface
    public String getAppName() {
        return AppName;
    }
}
