package com.mb.android;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.download.exo.ExoDownloadHelper;
import com.mb.android.logging.AppLogger;
import com.mb.android.model.logging.ILogger;
import com.mb.android.networking.CertificateManager;
import com.mb.android.sync.AppSettings;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The application: owns the objects the whole app shares, made on first use.
 */
public class MainApp extends Application implements Configuration.Provider {

    private ILogger logger;
    private CertificateManager certificateManager;
    private OkHttpClient okHttpClient;
    private ConnectionManager connectionManager;
    private ExoDownloadHelper exoDownloadHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        logger = AppLogger.getLogger(this);
        // Camera upload runs as scheduled work once servers are chosen for it.
        if (new AppSettings(this).getCameraUploadServers().length > 0) {
            CameraUploadWorker.scheduleWork(this);
        }
    }

    /**
     * WorkManager is set up on first use from this configuration.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public synchronized CertificateManager getCertificateManager() {
        if (certificateManager == null) {
            try {
                certificateManager = new CertificateManager(this);
            } catch (Exception ex) {
                logger.ErrorException("Error opening the certificate store", ex);
            }
        }
        return certificateManager;
    }

    /**
     * The client every request of the app goes through. It trusts the system's authorities and
     * the certificates that CertificateManager stores; resetOkHttpClient makes the next call
     * build it anew after a certificate was stored.
     */
    public synchronized OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS);
            CertificateManager manager = getCertificateManager();
            if (manager != null) {
                try {
                    builder.sslSocketFactory(manager.getSslSocketFactory(), manager.getX509TrustManager())
                            .hostnameVerifier(manager.getHostnameVerifier());
                } catch (Exception ex) {
                    logger.ErrorException("Error setting up trusted certificates", ex);
                }
            }
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    public synchronized void resetOkHttpClient() {
        okHttpClient = null;
    }

    public synchronized ConnectionManager getConnectionManager() {
        if (connectionManager == null) {
            connectionManager = new ConnectionManager(this, logger);
        }
        return connectionManager;
    }

    public synchronized ExoDownloadHelper getExoDownloadHelper() {
        if (exoDownloadHelper == null) {
            exoDownloadHelper = new ExoDownloadHelper(this, getOkHttpClient());
        }
        return exoDownloadHelper;
    }
}
