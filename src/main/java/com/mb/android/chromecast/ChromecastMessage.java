/*
 * An immutable command message for the Cast receiver. It holds a command name, an options map, and
 * the user, device, token and server details taken from an ApiClient. ChromecastPlaybackController
 * serializes it to JSON and sends it on the Cast namespace.
 */
package com.mb.android.chromecast;

import com.mb.android.apiinteraction.ApiClient;

import java.util.HashMap;

public class ChromecastMessage {

    private final String deviceId;
    private final int maxBitrate;
    private final String command;
    private final HashMap<String, Object> options;
    private final String userId;
    private final String accessToken;
    private final String serverId;
    private final String serverAddress;
    private final String serverVersion;
    private final String receiverName;
    private final String subtitleAppearance;

    private ChromecastMessage(Builder builder) {
        command = builder.command;
        // The message shares the builder's map rather than copying it, so options added after
        // build also appear in the built message.
        options = builder.options;
        userId = builder.userId;
        deviceId = builder.deviceId;
        accessToken = builder.accessToken;
        serverId = builder.serverId;
        serverVersion = builder.serverVersion;
        serverAddress = builder.serverAddress;
        receiverName = builder.receiverName;
        subtitleAppearance = builder.subtitleAppearance;
        maxBitrate = builder.maxBitrate;
    }

    public static final class Builder {

        private final String deviceId;
        private final HashMap<String, Object> options;
        private final String userId;
        private final String accessToken;
        private final String serverId;
        private final String serverAddress;
        private final String command;
        private String serverVersion;
        private String receiverName;
        private String subtitleAppearance;
        private int maxBitrate;

        /**
         * Reads the user, device, access token, server id and server address from the client once,
         * at construction. Later changes to the client are not picked up.
         */
        public Builder(String command, ApiClient apiClient) {

            this.command = command;
            userId = apiClient.getUserId();
            deviceId = apiClient.getDeviceId();
            accessToken = apiClient.getAccessToken();
            serverId = apiClient.getServerId();
            serverAddress = apiClient.getServerAddress();
            options = new HashMap<>();
        }

        /**
         * A repeated key replaces its earlier value. Returns the builder so calls can be chained.
         */
        public Builder addOption(String key, Object value) {
            options.put(key, value);
            return this;
        }

        public Builder setReceiverName(String receiverName) {
            this.receiverName = receiverName;
            return this;
        }

        public ChromecastMessage build() {
            return new ChromecastMessage(this);
        }
    }
}
