/*
 * Lists the children of each node in a media browser menu by turning slash-separated media ids
 * into calls on MediaSource, and caches every list it hands back in one map keyed by the parent
 * id. getChildren is the entry point: root ids rebuild the locally made menus through buildRoot,
 * cached lists are answered at once, and everything else goes through getItems, which parses the
 * id and dispatches to a fetch. Server user views, library sub-sections and favorite songs are
 * also written into the same map from callbacks, so later requests for those ids find a list
 * ready. A local broadcast receiver registered in the constructor keeps the favorite songs list
 * current, and release must be called to unregister it.
 */
package com.mb.android.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mb.android.R;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class BrowseTree {

    private final MediaSource mediaSource;
    private final Context context;
    private final ILogger logger;
    /**
     * Cache of child lists keyed by parent media id. Entries are only ever added or replaced,
     * never removed, so a node once answered stays answerable from here until the object is
     * dropped.
     */
    private final HashMap<String, List<MediaBrowserCompat.MediaItem>> browseTree;

    public BrowseTree(Context context, ILogger logger, MediaSource mediaSource) {
        this.context = context;
        this.logger = logger;
        this.mediaSource = mediaSource;
        this.browseTree = new HashMap<>();

        // Instance field initializers run before the constructor body, so favoritesReceiver is
        // already set here even though it is declared further down. The registration lasts until
        // release is called.
        LocalBroadcastManager.getInstance(context).registerReceiver(favoritesReceiver, new IntentFilter("com.mb.android.ACTION_FAVORITES_CHANGED"));
    }

    /**
     * Must be paired with construction; without it the LocalBroadcastManager keeps a reference to
     * this object's receiver.
     */
    public void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(favoritesReceiver);
    }

    /**
     * The four ids whose lists are built entirely by buildRoot, so each is always present in the
     * cache after buildRoot runs.
     */
    private boolean isRootId(String id) {
        return "__ROOT__".equals(id) ||
                "__MEDIA_ID_LIBRARY__".equals(id) ||
                "__MEDIA_ID_SUGGESTIONS__".equals(id) ||
                "__FAVORITE__".equals(id);
    }

    /**
     * Matches ids with exactly three segments that contain the user view marker, such as
     * serverId/__USER_VIEW__/viewId. Their lists are filled by populateLibrarySubSection and not
     * fetched again by getChildren.
     */
    private boolean isUserView(String id) {
        return id.contains("__USER_VIEW__") &&
                id.split("/").length == 3;
    }

    /**
     * Answers at most once per call from the cache, and otherwise after getItems completes. For a
     * cached node that is neither a root nor a user view, the cached list is returned immediately
     * and a fresh fetch still runs in the background, silently replacing the cache entry for the
     * next request.
     */
    public void getChildren(final String parentMediaId, final Response<List<MediaBrowserCompat.MediaItem>> outerResponse) {

        // handle the root
        if (isRootId(parentMediaId))
            buildRoot();

        // For any root id this is never null, because buildRoot has just stored all four root
        // lists.
        List<MediaBrowserCompat.MediaItem> result = browseTree.get(parentMediaId);

        // If we have already loaded this node, return the cached list right away
        final boolean cached = result != null;
        if (cached) {
            // return to user
            outerResponse.onResponse(result);

            // root nodes and user views are built locally, so they are not fetched again
            if (isRootId(parentMediaId) || isUserView(parentMediaId)) {
                // Root and user view lists never reach getItems. A root id is always cached at
                // this point, so it always returns here.
                return;
            }
        }

        // The inner Response is built around outerResponse; which callbacks it forwards is decided
        // by the Response class.
        getItems(parentMediaId, new Response<List<MediaBrowserCompat.MediaItem>>(outerResponse) {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> response) {
                // A cached node was already answered above, so the background refresh only updates
                // the map and does not call the user a second time.
                if (!cached) {
                    // return to user
                    outerResponse.onResponse(response);
                }
                // Stores whatever list getItems produced, including the empty lists it returns for
                // unknown servers or bad ids, so a failed lookup is also cached.
                browseTree.put(parentMediaId, response);
            }
        });
    }

    /**
     * Routes a media id by its segment count and markers. Every branch ends by calling response,
     * either directly with an empty list or through a MediaSource or ApiClient request.
     */
    private void getItems(String parentId, Response<List<MediaBrowserCompat.MediaItem>> response) {

        // Placeholder id that always yields an empty list without contacting any server.
        if ("@empty@".equalsIgnoreCase(parentId)) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        String[] pieces = parentId.split("/");
        // split drops trailing empty strings, so only an id made entirely of slashes, such as "/"
        // or "//", gets here; an empty id yields one empty segment instead.
        if (pieces.length == 0) {
            logger.Error("MediaSource.getItems Invalid mediaId");
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        // The top-level Playlists entry from buildRoot has no server prefix, so it is resolved
        // against the last used client instead of the first segment.
        if (pieces.length == 1 && "__MEDIA_ID_PLAYLIST__".equalsIgnoreCase(pieces[0])) {
            getPlaylists(response);
            return;
        }

        // From here on the first segment is always a server id, and an unknown one ends the
        // request with an empty list.
        String serverId = pieces[0];
        final ApiClient apiClient = mediaSource.getApiClient(serverId);

        if (apiClient == null) {
            logger.Error("MediaSource.getItems Failed to get ApiClient for serverId: %s", serverId);
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        // mediaId: {serverId}
        if (pieces.length == 1) {
            getUserViews(apiClient, response);
            return;
        }

        // With two segments root and view are the same string; with more, view is the second
        // segment and root the last.
        String root = pieces[pieces.length - 1];
        String view = pieces[1];

        // The suggestion and favorite ids made in buildRoot all have the form serverId/marker and
        // are matched here without regard to case.
        if (pieces.length == 2) {

            if ("__LATEST__".equalsIgnoreCase(view)) {
                getLatest(serverId, response);
                return;
            }

            if ("__RECENT__".equalsIgnoreCase(view)) {
                getRecent(serverId, response);
                return;
            }

            if ("__FREQUENT__".equalsIgnoreCase(view)) {
                getFrequent(serverId, response);
                return;
            }

            if ("__CONTINUE__".equalsIgnoreCase(view)) {
                getContinueListening(serverId, response);
                return;
            }

            if ("__FAVORITE_ALBUMS__".equalsIgnoreCase(view)) {
                getFavorites(serverId, "MusicAlbum", response);
                return;
            }

            if ("__FAVORITE_ARTISTS__".equalsIgnoreCase(view)) {
                getFavoriteArtists(serverId, response);
                return;
            }

            if ("__FAVORITE_SONGS__".equalsIgnoreCase(view)) {
                getFavorites(serverId, "Audio", response);
                return;
            }
        }

        // {serverId}/__USER_VIEW__/{userViewId}/{root}
        if ("__USER_VIEW__".equals(view) && pieces.length == 4) {
            getLibrarySubSection(apiClient, parentId, pieces[2], pieces[3], response);
            return;
        }

        // Paging is carried as a suffix on the last segment. For example "srv/abc/item?page=3" has
        // indexOfPaging pointing at "?", the number starts six characters later, page becomes 3
        // and root becomes "item".
        int indexOfPaging = root.indexOf("?page=");
        int page = 0;
        if (indexOfPaging != -1) {
            // A bare "?page=" suffix with no digits leaves page at 0 and still strips the suffix.
            if (root.length() > indexOfPaging + 6) {
                try {
                    page = Integer.parseInt(root.substring(indexOfPaging + 6));
                } catch (NumberFormatException e) {
                    // A non-numeric page is logged and treated as page 0 rather than failing the
                    // request.
                    logger.ErrorException(String.format("Unable to parse page number for parentId: %s", root), e);
                }
            }
            root = root.substring(0, indexOfPaging);
        }

        // Fallback for every id not matched above, including the Folders entries whose id is
        // serverId/itemId.
        mediaSource.getItemsForParent(apiClient, parentId, root, view, page, response);
    }

    /**
     * Declared as a field so the same instance is both registered in the constructor and
     * unregistered in release.
     */
    private final BroadcastReceiver favoritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter already limits the action; this check keeps the handler tied to that
            // single action should the receiver be registered for more.
            if ("com.mb.android.ACTION_FAVORITES_CHANGED".equals(intent.getAction())) {
                // A favorite has changed, so refresh the cached favorite songs
                updateFavoriteSongs();
            }
        }
    };

    /**
     * Refreshes only the last used server, because that is the server whose id buildRoot used to
     * build the Favorite Songs entry.
     */
    private void updateFavoriteSongs() {
        final ApiClient client = mediaSource.getLastUsedClient();
        if (client == null)
            return;

        final String serverId = client.getServerId();

        getFavorites(serverId, "Audio", new Response<List<MediaBrowserCompat.MediaItem>>() {
            @Override
            public void onResponse(List<MediaBrowserCompat.MediaItem> response) {
                // The key matches the Favorite Songs id from buildRoot, so the next getChildren
                // for that node answers immediately with the refreshed list.
                if (response != null)
                    browseTree.put(serverId + "/__FAVORITE_SONGS__", response);
            }
        });
    }

    /**
     * Answers with one media item per user view, and as a side effect fills the cache with each
     * view's sub-section menu so that opening a view never needs a fetch.
     */
    private void getUserViews(final ApiClient client, final Response<List<MediaBrowserCompat.MediaItem>> response) {
        mediaSource.getUserViews(client, new Response<List<MediaSource.UserViewMediaItemWrapper>>(response) {
            @Override
            public void onResponse(final List<MediaSource.UserViewMediaItemWrapper> userViews) {
                List<MediaBrowserCompat.MediaItem> result = new ArrayList<>();
                for (final MediaSource.UserViewMediaItemWrapper view : userViews) {
                    result.add(view.getMediaItem());
                    // Playlist collections get no sub-section menu and are left to the generic
                    // fetch path.
                    if (!"playlists".equalsIgnoreCase(view.getUserView().getCollectionType())) {
                        // Asks the server for the full view item and rebuilds the menu when it
                        // arrives, replacing the one built just below; this can change which
                        // subviews are listed.
                        client.getItem(client.getUserId(), view.getUserView().getId(), new Response<BaseItemDto>() {
                            @Override
                            public void onResponse(BaseItemDto response) {
                                populateLibrarySubSection(view.getMediaItem().getMediaId(), response);
                            }
                        });
                        // Builds the menu at once from the view data already in hand, so the cache
                        // entry exists before the user is answered, whether or not the request
                        // above has completed.
                        populateLibrarySubSection(view.getMediaItem().getMediaId(), view.getUserView());
                    }
                }
                response.onResponse(result);
            }
        });
    }

    /**
     * Used when a view reports no subviews; only the entries that populateLibrarySubSection checks
     * by name have any effect.
     */
    private String[] getDefaultSubviews() {
        return new String[]{"albums", "albumartists", "artists", "playlists", "songs", "genres", "folders"};
    }

    /**
     * Builds the fixed menu shown inside a user view and caches it under the view's id. Albums,
     * Artists, Playlists, Genres and Tags are gated by the subviews list; Album Artists, Composers
     * and Songs appear for every non-audiobook view; Folders always appears. With the default
     * subviews a music view gets 8 entries, while an audiobooks view gets 5: Books, Authors,
     * Playlists, Genres, Folders.
     */
    private void populateLibrarySubSection(String containerId, BaseItemDto userView) {
        List<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        String collectionType = userView.getCollectionType();

        String[] subviews = userView.getSubviews();
        if (subviews == null) {
            subviews = getDefaultSubviews();
        }

        List<String> subviewsList = Arrays.asList(subviews);
        Bundle extras;

        // browsable items as grid, playable items as list
        extras = new Bundle();
        // Hint values used throughout this file: 2 shows items as a grid, 1 as a list.
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

        if (subviewsList.contains("albums")) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__ALBUMS__")).setTitle("audiobooks".equalsIgnoreCase(collectionType) ? "Books" : "Albums").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__ALBUM_ARTIST__")).setTitle("Album Artists").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subviewsList.contains("artists")) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__ARTISTS__")).setTitle("audiobooks".equalsIgnoreCase(collectionType) ? "Authors" : "Artists").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__COMPOSERS__")).setTitle("Composers").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subviewsList.contains("playlists")) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__PLAYLIST__")).setTitle("Playlists").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subviewsList.contains("genres")) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__GENRES__")).setTitle("Genres").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (!"audiobooks".equalsIgnoreCase(collectionType)) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__SONGS__")).setTitle("Songs").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        if (subviewsList.contains("tags")) {
            children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", containerId, "__TAGS__")).setTitle("Tags").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // Unlike the other entries, Folders points straight at the view item as serverId/itemId,
        // so getItems sends it to the generic getItemsForParent path.
        children.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(String.format("%s/%s", userView.getServerId(), userView.getId())).setTitle("Folders").setExtras(extras).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        browseTree.put(containerId, children);
    }

    /**
     * Finds the id of the music library for a server, first from the cached user view list and
     * then from the server. Answers with an empty string when no music view exists.
     */
    private void getMusicViewId(ApiClient client, final Response<String> outerResponse) {
        String musicViewId = null;

        List<MediaBrowserCompat.MediaItem> userViews = browseTree.get(client.getServerId());
        if (userViews != null) {
            for (MediaBrowserCompat.MediaItem userView : userViews) {
                // Matches on the displayed title, and keeps the last match if several views are
                // titled music.
                if (userView.getDescription().getTitle() != null && userView.getDescription().getTitle().toString().equalsIgnoreCase("music")) {
                    String[] parts = userView.getMediaId().split("/");
                    // The view's own id is taken as the last segment of its media id.
                    musicViewId = parts[parts.length - 1];
                }
            }
        }

        if (musicViewId != null) {
            outerResponse.onResponse(musicViewId);
            return;
        }

        // Only reached when the cache has no user views for this server or none is titled music;
        // here the match is by collection type and the first match wins.
        client.getUserViews(null, null, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse response) {
                for (BaseItemDto item : response.Items) {
                    if ("music".equalsIgnoreCase(item.getCollectionType())) {
                        outerResponse.onResponse(item.getId());
                        return;
                    }
                }
                outerResponse.onResponse("");
            }

            @Override
            public void onError(Exception exception) {
                // Errors are passed on so the caller is not left without a reply.
                outerResponse.onError(exception);
            }
        });
    }

    /**
     * Handles serverId/__USER_VIEW__/viewId/marker ids, where parentUserViewId is the third
     * segment and parentFolderId the fourth. Paging is parsed here because getItems returns before
     * reaching its own paging code for these ids.
     */
    private void getLibrarySubSection(ApiClient client, String parentId, String parentUserViewId, String parentFolderId, Response<List<MediaBrowserCompat.MediaItem>> response) {

        int page = 0;
        int indexOfPaging = parentFolderId.indexOf("?page=");
        if (indexOfPaging != -1) {
            if (parentFolderId.length() > indexOfPaging + 6) {
                try {
                    page = Integer.parseInt(parentFolderId.substring(indexOfPaging + 6));
                } catch (NumberFormatException e) {
                    logger.ErrorException(String.format("Unable to parse page number for root: %s", parentFolderId), e);
                }
            }
            // The suffix must be removed before the exact, case-sensitive marker comparisons
            // below, or a paged id would match none of them.
            parentFolderId = parentFolderId.substring(0, indexOfPaging);
        }

        if ("__ALBUMS__".equals(parentFolderId)) {
            mediaSource.getItemsForParent(client, parentId, parentUserViewId, "__ALBUMS__", page, response);
        } else if ("__ALBUM_ARTIST__".equals(parentFolderId)) {
            mediaSource.getAlbumArtists(client, parentId, parentUserViewId, "__ALBUM_ARTIST__", page, response);
        } else if ("__ARTISTS__".equals(parentFolderId)) {
            mediaSource.getArtists(client, parentId, parentUserViewId, "__ARTISTS__", page, response);
        } else if ("__COMPOSERS__".equals(parentFolderId)) {
            mediaSource.getComposers(client, parentId, parentUserViewId, "__COMPOSERS__", page, response);
        } else if ("__PLAYLIST__".equals(parentFolderId)) {
            // Playlists inside a view are scoped by the view id and take no page number.
            getPlaylists(client, parentUserViewId, response);
        } else if ("__GENRES__".equals(parentFolderId)) {
            mediaSource.getGenres(client, parentUserViewId, "__GENRES__", page, response);
        } else if ("__SONGS__".equals(parentFolderId)) {
            mediaSource.getItemsForParent(client, parentId, parentUserViewId, "__SONGS__", page, response);
        } else if ("__TAGS__".equals(parentFolderId)) {
            mediaSource.getTags(client, parentId, parentUserViewId, "__TAGS__", page, response);
        } else {
            // Unknown markers are answered with an empty list so the caller always gets a reply.
            logger.Error("[BrowseTree] getLibrarySubSection: Unknown root '%s'", parentFolderId);
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
        }
    }

    /**
     * Each suggestion and favorite helper resolves the server again and answers with an empty list
     * when it is not known, so the request always completes.
     */
    private void getLatest(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }

        mediaSource.getLatestMusic(client, response);
    }

    private void getRecent(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }
        mediaSource.getRecentlyPlayedMusic(client, response);
    }

    private void getFrequent(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }
        mediaSource.getFrequentlyPlayedMusic(client, response);
    }

    private void getContinueListening(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }
        mediaSource.getContinueListening(client, response);
    }

    /**
     * mediaType selects what is listed, for example "MusicAlbum" for albums or "Audio" for songs,
     * as passed by getItems and updateFavoriteSongs.
     */
    private void getFavorites(String serverId, String mediaType, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }
        mediaSource.getFavoriteMusic(client, mediaType, response);
    }

    private void getFavoriteArtists(String serverId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        ApiClient client = mediaSource.getApiClient(serverId);
        if (client == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }
        mediaSource.getFavoriteArtists(client, response);
    }

    /**
     * The top-level Playlists node has no server in its id, so it uses the last used client and
     * passes no parent id.
     */
    private void getPlaylists(Response<List<MediaBrowserCompat.MediaItem>> response) {
        final ApiClient client = mediaSource.getLastUsedClient();
        if (client == null) {
            response.onResponse(new ArrayList<MediaBrowserCompat.MediaItem>());
            return;
        }
        getPlaylists(client, null, response);
    }

    private void getPlaylists(ApiClient client, String parentId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        mediaSource.getPlaylists(client, parentId, response);
    }

    /**
     * Returns null until getChildren has been called with a root id, because only buildRoot fills
     * this entry.
     */
    public List<MediaBrowserCompat.MediaItem> getRoot() {
        return browseTree.get("__ROOT__");
    }

    /**
     * Rebuilds the root, Library, Suggestions and Favorites lists and overwrites their cache
     * entries on every root request, so the server list and the last used server are read fresh
     * each time. Root children are added in the order Suggestions, Library, Playlists.
     */
    private void buildRoot() {
        List<MediaBrowserCompat.MediaItem> rootChildren = new ArrayList<>();
        Bundle extras;

        // Add Suggestions
        extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);

        rootChildren.add(new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__MEDIA_ID_SUGGESTIONS__")
                        .setTitle("Suggestions")
                        .setIconUri(Uri.parse("android.resource://com.mb.android/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_headphones_white_24dp)))
                        .setExtras(extras)
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Add Library
        rootChildren.add(new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__MEDIA_ID_LIBRARY__")
                        .setTitle("Library")
                        .setIconUri(Uri.parse("android.resource://com.mb.android/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_folder_white_24dp)))
                        .setExtras(extras)
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Each server's media id is its bare server id, which getItems answers with that server's
        // user views.
        List<MediaBrowserCompat.MediaItem> serverList = new ArrayList<>();

        for (ApiClient client : mediaSource.getServerList()) {
            serverList.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(client.getServerId())
                            .setTitle(client.getServerName())
                            .setIconUri(Uri.parse("android.resource://com.mb.android/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_wifi_white_24dp)))
                            .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        browseTree.put("__MEDIA_ID_LIBRARY__", serverList);

        // Suggestions submenu
        List<MediaBrowserCompat.MediaItem> suggestions = new ArrayList<>();

        ApiClient client = mediaSource.getLastUsedClient();
        // Suggestion and favorite ids are prefixed with this server id; with no last used client
        // the prefix is empty and each id begins with a slash.
        String serverId = client == null ? "" : client.getServerId();

        // browsable and playable items as grid
        Bundle gridExtras = new Bundle();
        gridExtras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
        gridExtras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2);

        suggestions.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/__LATEST__")
                .setTitle("Latest Music")
                .setExtras(gridExtras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        suggestions.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/__RECENT__")
                .setTitle("Recently Played")
                .setExtras(gridExtras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 2);
        extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

        suggestions.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/__CONTINUE__")
                .setTitle("Continue Listening")
                .setExtras(extras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        extras = new Bundle();
        extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1);

        // Favorites is a root id whose list is built below, so opening it never contacts a server.
        suggestions.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId("__FAVORITE__")
                .setTitle("Favorites")
                .setExtras(extras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        suggestions.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/__FREQUENT__")
                .setTitle("Frequently Played")
                .setExtras(gridExtras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Favorites submenu
        List<MediaBrowserCompat.MediaItem> favorites = new ArrayList<>();

        favorites.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/__FAVORITE_ALBUMS__")
                .setTitle("Favorite Albums")
                .setExtras(gridExtras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        favorites.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/__FAVORITE_ARTISTS__")
                .setTitle("Favorite Artists")
                .setExtras(gridExtras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        favorites.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                .setMediaId(serverId + "/__FAVORITE_SONGS__")
                .setTitle("Favorite Songs")
                .setExtras(gridExtras)
                .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Stored before the root list, but all four entries are written before getChildren reads
        // the cache.
        browseTree.put("__FAVORITE__", favorites);
        browseTree.put("__MEDIA_ID_SUGGESTIONS__", suggestions);

        // Add Playlists
        rootChildren.add(new MediaBrowserCompat.MediaItem(
                new MediaDescriptionCompat.Builder()
                        .setMediaId("__MEDIA_ID_PLAYLIST__")
                        .setTitle("Playlists")
                        .setIconUri(Uri.parse("android.resource://com.mb.android/drawable/" + context.getResources().getResourceEntryName(R.drawable.ic_view_list_white_24dp)))
                        .build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

        // Written last; getRoot reads this entry.
        browseTree.put("__ROOT__", rootChildren);
    }
}
