/*
 * Exposes the offline library database to JavaScript, turning JSON arguments into model objects
 * with the injected serializer and serializing results back to JSON strings. All storage calls go
 * to one ExoAwareLocalDatabase created in the constructor. Getters return JSON directly.
 * getLibraryItems instead pushes its result into the page by running a callback script, and
 * deleteLibraryItem also removes each item's local files through LocalAssetHelper.
 */
package com.mb.android.sync.data;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.mb.android.model.logging.ILogger;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.database.AndroidLocalDatabase;
import com.mb.android.sync.data.database.ExoAwareLocalDatabase;
import com.mb.android.sync.data.database.LocalItem;
import com.mb.android.sync.data.database.OfflineAction;
import com.mb.android.webviews.ISendJavaScript;

import java.util.ArrayList;
import java.util.List;

public class AndroidLocalDatabaseBridge {

    private final AndroidLocalDatabase localDatabase;
    private final Context context;
    private final ILogger logger;
    private final IJsonSerializer jsonSerializer;
    /**
     * Used only by getLibraryItems to deliver its result back to the page.
     */
    private final ISendJavaScript javaScriptSender;

    public AndroidLocalDatabaseBridge(
            Context context,
            ILogger logger,
            IJsonSerializer jsonSerializer,
            ISendJavaScript javaScriptSender
    ) {
        this.context = context;
        this.logger = logger;
        this.jsonSerializer = jsonSerializer;
        this.javaScriptSender = javaScriptSender;

        localDatabase = new ExoAwareLocalDatabase(context, logger);
    }

    @JavascriptInterface
    public void addUserAction(
            String actionJson) {
        logger.Info("AndroidLocalDatabaseBridge: addUserAction");
        // Parse or insert failures are logged and swallowed, so the script gets no error signal.
        try {
            OfflineAction action = jsonSerializer.DeserializeFromString(actionJson,
                    OfflineAction.class);

            localDatabase.insertOfflineAction(action);
        } catch (Exception e) {
            logger.ErrorException("AndroidLocalDatabaseBridge: addUserAction failed", e);
        }
    }

    @JavascriptInterface
    public String getLibraryItemTypes(String serverId) {
        List<String> types = localDatabase.getLibraryItemTypes(serverId);
        return jsonSerializer.SerializeToString(types);
    }

    @JavascriptInterface
    public String getLibraryItemsByType(String serverId, String serializedTypes) {
        String[] types = jsonSerializer.DeserializeFromString(serializedTypes, String[].class);
        List<LocalItem> results = localDatabase.getLocalItemsByType(serverId, types);
        return jsonSerializer.SerializeToString(results);
    }

    @JavascriptInterface
    public String getLibraryItem(String serverId, String id) {
        LocalItem localItem = localDatabase.getLocalItem(serverId, id);
        // Returns null rather than serialized JSON when no item matches.
        if (localItem != null) {
            return jsonSerializer.SerializeToString(localItem);
        }
        return null;
    }

    @JavascriptInterface
    public String getAllLibraryItems(String serverId) {
        return jsonSerializer.SerializeToString(localDatabase.getAllLocalItems(serverId));
    }

    @JavascriptInterface
    public String getLibraryItemsByIds(String serverId, String serializedIds) {
        String[] ids = jsonSerializer.DeserializeFromString(serializedIds, String[].class);
        List<LocalItem> localItems = localDatabase.getLocalItemsByIds(serverId, ids);
        return jsonSerializer.SerializeToString(localItems);
    }

    @JavascriptInterface
    public String getLibraryItemPathsByIds(String serverId, String serializedIds) {
        String[] ids = jsonSerializer.DeserializeFromString(serializedIds, String[].class);
        List<LocalItem.ItemIdPathPair> result = localDatabase.getLocalItemIdAndPaths(serverId, ids);
        return jsonSerializer.SerializeToString(result);
    }

    @JavascriptInterface
    public void updateLibraryItem(String serverId, String itemId, String itemJson) {
        // Failures are logged and ignored; the row to change is identified from the deserialized
        // item.
        try {
            LocalItem localItem = jsonSerializer.DeserializeFromString(itemJson, LocalItem.class);
            localDatabase.updateLocalItem(localItem);
        }catch (Exception ex){
            logger.ErrorException("AndroidLocalDatabaseBridge: updateLibraryItem failed", ex);
        }
    }

    @JavascriptInterface
    public void deleteLibraryItem(String serverId, String itemId) {
        logger.Info("AndroidLocalDatabaseBridge: Deleting item with id %s", itemId);

        LocalAssetHelper localAssetHelper = new LocalAssetHelper(context);

        // Collects the item and all child ids first, then handles each id still present, deleting
        // its row only after removeLocalFiles returns for it. Ids with no stored item are skipped
        // silently.
        final List<String> idsToRemove = new ArrayList<>();
        idsToRemove.add(itemId);
        idsToRemove.addAll(localDatabase.getChildItemIds(serverId, itemId));
        for (String curId : idsToRemove) {
            LocalItem localItem = localDatabase.getLocalItem(serverId, curId);
            if (localItem != null) {
                // Remove the item's local files
                localAssetHelper.removeLocalFiles(localItem);

                localDatabase.deleteLocalItem(serverId, curId);
            }
        }
    }

    @JavascriptInterface
    public void getLibraryItems(String serverId, String optionsJson) {

        // On failure this stays empty, so the script becomes getLibraryItemsCallback() with no
        // argument; the callback runs only if the page defines it.
        String responseJson = "";

        try {
            AndroidLocalDatabase.Options options = jsonSerializer
                    .DeserializeFromString(optionsJson, AndroidLocalDatabase.Options.class);
            AndroidLocalDatabase.GetLibraryItemsResponse result = localDatabase.getLocalItemsByQuery(serverId, options);
            responseJson = jsonSerializer.SerializeToString(result);
        } catch (Exception e) {
            logger.ErrorException("Error in getLibraryItems", e);
        }

        javaScriptSender.sendJavaScript(String.format("if(window.getLibraryItemsCallback){window.getLibraryItemsCallback(%s);}", responseJson));
    }

}
