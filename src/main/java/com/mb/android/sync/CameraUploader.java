/*
 * Uploads this device's new camera-roll files to the ApiClient's server as a chain of callbacks.
 * uploadCameraRoll resolves the server address, checkPolicy reads the user's policy,
 * getUploadHistory fetches what the device already sent, and uploadNext posts the rest with one
 * request per file, each started from the previous one's success. Every HTTP call carries the same
 * per-server tag, which lets cancelUploads stop the request in flight, while the cancelled flag
 * keeps the chain from starting another file.
 */
package com.mb.android.sync;

import android.content.Context;
import android.net.Uri;

import com.mb.android.AndroidAppHost;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.RequestHelper;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.SerializedResponse;
import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.apiinteraction.http.HttpRequest;
import com.mb.android.model.apiclient.ConnectionMode;
import com.mb.android.model.apiclient.ServerInfo;
import com.mb.android.model.logging.ILogger;
import com.mb.android.model.users.UserDto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Uploads the camera roll to one server. When the user's policy allows camera upload, it asks the
 * server which files this device sent before and sends the others, one at a time, in the camera
 * roll's order. The callback hears once: success when every new file arrived (or the policy
 * forbids uploading), failure when the server can't be reached or a request fails.
 */
public class CameraUploader {

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    private final ApiClient apiClient;
    private final AndroidUploadManager uploadManager;
    private final CameraRoll cameraRoll;
    private final GsonJsonSerializer jsonSerializer;
    private final Context context;
    private final ILogger logger;

    /**
     * Volatile so that a cancelUploads call on one thread is seen by uploadNext running in a
     * response callback on another. Nothing resets it, so after a cancel any later run of this
     * instance that reaches uploadNext ends in onFailure.
     */
    private volatile boolean cancelled;

    public CameraUploader(ApiClient apiClient, AndroidUploadManager uploadManager, AndroidAppHost appHost, CameraRoll cameraRoll, GsonJsonSerializer jsonSerializer, Context context, ILogger logger) {
        this.apiClient = apiClient;
        this.uploadManager = uploadManager;
        this.cameraRoll = cameraRoll;
        this.jsonSerializer = jsonSerializer;
        this.context = context;
        this.logger = logger;
    }

    public String getUploadServerId() {
        return apiClient.getServerId();
    }

    /**
     * Stops the request in progress; no further file is sent.
     */
    public void cancelUploads() {
        cancelled = true;
        // The history GET and each file POST carry this tag, so whichever of them is pending is
        // cancelled.
        RequestHelper.cancelRequestsWithTag(context, logger, getRequestTag());
    }

    public void uploadCameraRoll(final Callback callback) {
        // The address has to be known first because createRequest builds every URL through
        // apiClient.getUrl.
        apiClient.determineServerUrl(new ApiClient.ConnectionCallback() {
            @Override
            protected void onUrlDetermined(ServerInfo server, String url, ConnectionMode connectionMode) {
                checkPolicy(callback);
            }

            @Override
            protected void onServerConnectionFailed(ServerInfo server) {
                logger.Error("CameraUploader: %s could not be reached", server.getName());
                callback.onFailure();
            }
        });
    }

    private void checkPolicy(final Callback callback) {
        apiClient.getUser(apiClient.getUserId(), new Response<UserDto>() {
            @Override
            public void onResponse(UserDto user) {
                // A forbidding policy counts as a finished run, not as an error.
                if (!user.getPolicy().getAllowCameraUpload()) {
                    logger.Info("CameraUploader: camera upload is not allowed for this user on %s", apiClient.getServerName());
                    callback.onSuccess();
                    return;
                }
                getUploadHistory(callback);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("CameraUploader: error getting the user", exception);
                callback.onFailure();
            }
        });
    }

    private void getUploadHistory(final Callback callback) {
        HashMap<String, String> params = new HashMap<>();
        // The DeviceId parameter limits the history to files sent from this device.
        params.put("DeviceId", apiClient.getDeviceId());
        HttpRequest request = createRequest("GET", params);
        if (request == null) {
            callback.onFailure();
            return;
        }

        RequestHelper.getString(context, request, logger, getRequestTag(), new SerializedResponse<>(new Response<ContentUploadHistory>() {
            @Override
            public void onResponse(ContentUploadHistory history) {
                // Ids go into a set so each camera-roll file is checked in constant time. A file
                // is new when its Id is not in the history. Example: a roll of a, b, c with
                // history b gives files a, c, uploaded from index 0 in roll order.
                Set<String> uploaded = new HashSet<>();
                for (CameraRoll.LocalFileInfo file : history.FilesUploaded) {
                    uploaded.add(file.Id);
                }
                List<CameraRoll.LocalFileInfo> files = new ArrayList<>();
                for (CameraRoll.LocalFileInfo file : cameraRoll.getFiles()) {
                    if (!uploaded.contains(file.Id)) {
                        files.add(file);
                    }
                }
                logger.Info("CameraUploader: %d new file(s) for %s", files.size(), apiClient.getServerName());
                uploadNext(files, 0, callback);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("CameraUploader: error getting the upload history", exception);
                callback.onFailure();
            }
        }, jsonSerializer, ContentUploadHistory.class));
    }

    /**
     * Sends files[index], then calls itself with index + 1 from the upload's success callback, so
     * files go strictly one after another. The first error ends the run with onFailure and later
     * files are not tried. An empty list succeeds at once.
     */
    private void uploadNext(final List<CameraRoll.LocalFileInfo> files, final int index, final Callback callback) {
        // Checked before each file so no new file starts after cancelUploads.
        if (cancelled) {
            callback.onFailure();
            return;
        }
        if (index >= files.size()) {
            callback.onSuccess();
            return;
        }

        CameraRoll.LocalFileInfo file = files.get(index);
        HashMap<String, String> params = new HashMap<>();
        params.put("DeviceId", apiClient.getDeviceId());
        params.put("Name", file.Name);
        if (file.Album != null) {
            params.put("Album", file.Album);
        }
        // The Id is the key the server stores and returns in the history compared above, and it is
        // also, parsed as a Uri below, what is handed to uploadManager for the file's content.
        params.put("Id", file.Id);
        HttpRequest request = createRequest("POST", params);
        if (request == null) {
            callback.onFailure();
            return;
        }
        request.setRequestContentType(file.MimeType);

        uploadManager.uploadFile(request, Uri.parse(file.Id), getRequestTag(), new Response<String>() {
            @Override
            public void onResponse(String response) {
                uploadNext(files, index + 1, callback);
            }

            @Override
            public void onError(Exception exception) {
                callback.onFailure();
            }
        });
    }

    /**
     * Null when the server has no address.
     */
    private HttpRequest createRequest(String method, HashMap<String, String> params) {
        // History reads and uploads share this one endpoint and differ only in method and params.
        // A null URL is what both callers check for.
        String url = apiClient.getUrl("Devices/CameraUploads", params);
        if (url == null) {
            logger.Info("CameraUploader: no valid server address for %s", apiClient.getServerName());
            return null;
        }
        HttpRequest request = new HttpRequest();
        request.setUrl(url);
        request.setMethod(method);
        ApiClient.setRequestHeaders(request, context, apiClient.getAccessToken(), logger);
        return request;
    }

    private String getRequestTag() {
        // One tag per server, so cancelling this uploader leaves requests tagged for other servers
        // untouched.
        return "CameraUpload-" + apiClient.getServerId();
    }

    /**
     * The server's list of what this device uploaded before.
     */
    public static class ContentUploadHistory {
        /**
         * Public fields named like the JSON keys, which Gson fills by name; only the Id of each
         * FilesUploaded entry is read.
         */
        public String DeviceId;
        public CameraRoll.LocalFileInfo[] FilesUploaded;
    }
}
