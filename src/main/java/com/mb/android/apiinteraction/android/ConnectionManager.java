package com.mb.android.apiinteraction.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.ApiClientEx;
import com.mb.android.model.apiclient.NativeCredentials;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.AppSettings;
import com.mb.android.sync.MediaSync;
import com.mb.android.sync.data.LocalAssetHelper;
import com.mb.android.sync.data.database.AndroidLocalDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The servers the page has signed in to, one ApiClientEx each. The page hands over its
 * credentials (a NativeCredentials JSON) through setCredentials; they are kept in the app's
 * preferences, so the native side (media browser, downloads, camera upload) knows the servers
 * after a restart too. MainActivity registers this object as "NativeConnectionManager".
 */
public class ConnectionManager {

    private static final String PREFS = "ConnectionManager";
    private static final String CREDENTIALS = "credentials";

    private final Context context;
    private final ILogger logger;
    private final IJsonSerializer jsonSerializer = new GsonJsonSerializer();
    private final Executor executor = Executors.newCachedThreadPool();
    private final LocalAssetHelper localAssetHelper;
    private final Map<String, ApiClientEx> apiClients = new LinkedHashMap<>();

    public ConnectionManager(Context context, ILogger logger) {
        this.context = context.getApplicationContext();
        this.logger = logger;
        this.localAssetHelper = new LocalAssetHelper(this.context);

        String saved = getPreferences().getString(CREDENTIALS, null);
        if (saved != null) {
            updateClients(saved);
        }
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Called by the page whenever its credentials change, with {"Servers":[ServerInfo...]}.
     * Servers no longer listed lose their client; a listed server keeps its client, which takes
     * the new entry (and keeps its found address while the addresses stay the same).
     */
    @JavascriptInterface
    public void setCredentials(String json) {
        if (updateClients(json)) {
            getPreferences().edit().putString(CREDENTIALS, json).apply();
            // The page hands its servers over once signed in to them, so it is online: send what was queued offline.
            for (ApiClient client : getApiClients()) {
                if (client.hasAccessToken()) {
                    new MediaSync(context, logger, client, new AndroidLocalDatabase(context, logger), localAssetHelper, new AppSettings(context)).reportOfflineActions();
                }
            }
        }
    }

    private synchronized boolean updateClients(String json) {
        NativeCredentials credentials;
        try {
            credentials = jsonSerializer.DeserializeFromString(json, NativeCredentials.class);
        } catch (RuntimeException ex) {
            logger.ErrorException("ConnectionManager: invalid credentials", ex);
            return false;
        }

        Map<String, ApiClientEx> previous = new LinkedHashMap<>(apiClients);
        apiClients.clear();

        if (credentials != null && credentials.getServers() != null) {
            for (ServerInfo server : credentials.getServers()) {
                if (server == null || server.getId() == null) {
                    continue;
                }
                ApiClientEx client = previous.get(server.getId());
                if (client == null) {
                    client = new ApiClientEx(server, context, logger, executor, localAssetHelper);
                } else {
                    client.setServerInfo(server);
                }
                apiClients.put(server.getId(), client);
            }
        }
        return true;
    }

    /**
     * Null when no server with that id is known.
     */
    public synchronized ApiClient getApiClient(String serverId) {
        return serverId == null ? null : apiClients.get(serverId);
    }

    public synchronized Collection<ApiClient> getApiClients() {
        return new ArrayList<>(apiClients.values());
    }

    /**
     * The client of the most recently accessed server, or null when there is none.
     */
    public synchronized ApiClient getLastUsedApiClient() {
        ApiClient result = null;
        for (ApiClient client : apiClients.values()) {
            if (result == null || client.getDateLastAccessed() > result.getDateLastAccessed()) {
                result = client;
            }
        }
        return result;
    }
}
