/*
 * Keeps the CPU and the Wi-Fi radio awake during media work through one wake lock and one Wi-Fi
 * lock per instance. Each lock is created on its first acquire, set to non-reference-counted, and
 * reused afterwards. Release calls do nothing before the first acquire, and every exception is
 * logged instead of thrown, so callers can call these methods in any order.
 */
package com.mb.android.media;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;

import com.mb.android.model.logging.ILogger;

class WakeWifiLockManager{
    private final PowerManager powerManager;
    private final WifiManager wifiManager;
    private final Context context;
    private final ILogger logger;

    /**
     * Both locks stay null until the first acquire and are never reset, so later calls reuse the
     * same objects.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * getSystemService may return null; the acquire methods then return at once.
     */
    @SuppressWarnings("deprecation")
    public WakeWifiLockManager(Context context, ILogger logger) {
        this.context = context;
        this.logger = logger;

        Context applicationContext = context.getApplicationContext();
        powerManager = (PowerManager) applicationContext.getSystemService(Context.POWER_SERVICE);
        wifiManager = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
    }

    public void acquireWakeLock()
    {
        if (powerManager == null) {
            return;
        }
        try
        {
            logger.Info("Acquiring partial wake lock");

            if (wakeLock == null)
            {
                String tag;
                // The match is exact and case-sensitive, so only a manufacturer string equal to
                // "Huawei" gets the "AudioMix" tag.
                if(Build.MANUFACTURER.equals("Huawei"))
                {
                    tag = "AudioMix";
                }
                else
                {
                    tag = "emby:MediaService";
                }
                //Use a partial wake lock because we only want to keep the CPU alive and let the screen go off
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
                //Not reference counted: a single release() frees the lock regardless of how often it was acquired
                wakeLock.setReferenceCounted(false);
            }
            // Acquiring an already held non-reference-counted lock leaves it held once, so
            // repeated calls need only one release.
            wakeLock.acquire();
        }
        catch (Exception e)
        {
            logger.ErrorException("Error acquiring wake lock", e);
        }
    }

    public void releaseWakeLock()
    {
        try
        {
            // A null lock means acquire never ran or failed before creation, so there is nothing
            // to release.
            if (wakeLock != null)
            {
                logger.Info("Releasing wake lock");
                wakeLock.release();
            }
        }
        catch (Exception e)
        {
            logger.ErrorException("Error releasing wake lock", e);
        }
    }

    public void acquireNetworkLock()
    {
        if (wifiManager == null) {
            return;
        }
        try
        {
            logger.Info("Acquiring network lock");
            if (wifiLock == null)
            {
                // High-performance mode keeps the Wi-Fi radio fully active; the lock uses the same
                // tag as the default wake lock.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "emby:MediaService");
                wifiLock.setReferenceCounted(false);
            }

            wifiLock.acquire();
        }
        catch (Exception e)
        {
            logger.ErrorException("Error acquiring network lock", e);
        }
    }

    public void releaseNetworkLock()
    {
        try
        {
            if (wifiLock != null)
            {
                logger.Info("Releasing network lock");
                wifiLock.release();
            }
        }
        catch (Exception e)
        {
            logger.ErrorException("Error releasing network lock", e);
        }
    }
}
