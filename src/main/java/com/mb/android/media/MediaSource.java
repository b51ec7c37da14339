/*
 * Turns media server library queries into the browsable item trees that a media browser client
 * walks. Each browse or search method builds a parameter map, sends an asynchronous ApiClient
 * request, and in the callback converts every BaseItemDto into a MediaItem or metadata. The media
 * id of each item encodes the server id, an optional root marker such as __ARTISTS__, and the item
 * id. Paged listings share handlePagedResponse, which adds Play All, Shuffle and next-page
 * entries. Artwork comes from server image URLs, with a static, lazily filled icon cache as
 * fallback that holds the Context set by the most recent constructor call.
 */
package com.mb.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.media3.common.util.Log;

import com.mb.android.MainApp;
import com.mb.android.R;
import com.mb.android.apiinteraction.ApiClient;
import com.mb.android.apiinteraction.Response;
import com.mb.android.apiinteraction.android.ConnectionManager;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.dto.ImageOptions;
import com.mb.android.model.dto.UserItemDataDto;
import com.mb.android.model.entities.ImageType;
import com.mb.android.model.logging.ILogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MediaSource {

    /**
     * Extras keys under which content style hints are placed in a description's extras bundle; the
     * values written for them are the int hint constants below.
     */
    public static final String CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED";
    public static final String CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT";
    public static final String CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT";
    public static final String CONTENT_STYLE_SINGLE_ITEM = "android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT";
    public static final String EXTRA_CONTENT_STYLE_GROUP_TITLE_HINT = "android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT";
    public static final String TABS_OPT_IN_HINT = "android.media.browse.AUTO_TABS_OPT_IN_HINT";
    /**
     * Hint values written under the style keys: 2 asks the client for a grid layout and 1 for a
     * list layout.
     */
    public static final int CONTENT_STYLE_GRID_ITEM_HINT_VALUE = 2;
    public static final int CONTENT_STYLE_LIST_ITEM_HINT_VALUE = 1;
    public static final String EXTRA_MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED";
    /**
     * Collection types, in lower case, that getUserViews lets through. The server's type is
     * lowercased before the lookup, so a view typed "Music" also matches "music".
     */
    public static final String[] COLLECTION_TYPES_SUBSET_CAR = {"music", "audiobooks", "playlists"};
    /**
     * Root markers used as the middle path segment of media ids, for example
     * serverId/__ARTISTS__/itemId. The parentId arguments below are compared against them to pick
     * query parameters and child id formats.
     */
    public static final String USER_VIEW = "__USER_VIEW__";
    public static final String CONTINUE_ROOT = "__CONTINUE__";
    public static final String FREQUENT_ROOT = "__FREQUENT__";
    public static final String RECENT_ROOT = "__RECENT__";
    public static final String FAVORITE_ROOT = "__FAVORITE__";
    public static final String LATEST_ROOT = "__LATEST__";
    public static final String PLAYLIST_ROOT = "__PLAYLIST__";
    public static final String TAGS_ROOT = "__TAGS__";
    public static final String GENRES_ROOT = "__GENRES__";
    public static final String ARTIST_ROOT = "__ARTISTS__";
    public static final String ALBUM_ARTIST_ROOT = "__ALBUM_ARTIST__";
    public static final String COMPOSERS_ROOT = "__COMPOSERS__";
    public static final String ALBUMS_ROOT = "__ALBUMS__";
    public static final String SONGS_ROOT = "__SONGS__";
    /**
     * These also appear as id segments. Shuffle entries use serverId/__SHUFFLE__/itemId, and
     * favorites use serverId/__FAVORITE_SONGS__/startIndex=N/itemId.
     */
    public static final String SHUFFLE = "__SHUFFLE__";
    public static final String FAVORITE_SONGS = "__FAVORITE_SONGS__";
    public static final String FAVORITE_ARTISTS = "__FAVORITE_ARTISTS__";
    public static final String FAVORITE_ALBUMS = "__FAVORITE_ALBUMS__";
    /**
     * Static, so every MediaSource shares one set of lazily created icons. Each constructor call
     * replaces the Context the cache uses for later loads.
     */
    private static final DefaultMediaIconBitmapCache defaultMediaIconBitmapCache = new DefaultMediaIconBitmapCache();
    /**
     * Page length for paged listings. It is sent as Limit, multiplied by the page number to get
     * StartIndex, and used as the divisor for the page count.
     */
    public static final int PAGE_SIZE = 500;

    /**
     * Suffix added to a media id to request a later page, for example serverId/itemId?page=2.
     */
    final static String pageQuery = "?page=";
    /**
     * Media id given to video children in paged listings in place of a server-based path.
     */
    final static String EMPTY_PATH = "@empty@";
    /**
     * Prefix for icon URIs; a drawable's resource entry name is appended to it to form an
     * android.resource URI.
     */
    final static String RESOURCE_ROOT_URI = "android.resource://com.mb.android/drawable/";

    private final ConnectionManager connectionManager;
    private final Context context;
    private final ArrayList<String> allowedCollectionTypes;
    private ILogger logger;

    /**
     * Gets the ConnectionManager from the application object, so the application context must be a
     * MainApp or the cast throws ClassCastException. The allowed collection types are copied into
     * a list the instance owns, and the shared icon cache is pointed at this Context.
     */
    public MediaSource(Context context, ILogger logger) {
        connectionManager = ((MainApp) context.getApplicationContext()).getConnectionManager();
        this.context = context;
        this.logger = logger;
        allowedCollectionTypes = new ArrayList<>(Arrays.asList(COLLECTION_TYPES_SUBSET_CAR));
        defaultMediaIconBitmapCache.setContext(context);
    }

    /**
     * Returns a new list of all known clients, sorted by last access time with the newest first;
     * the comparator passes client2 before client1 to get descending order. A client that has an
     * access token but no server address gets a background reconnect started. It is still returned
     * at once, without waiting for that reconnect.
     */
    public List<ApiClient> getServerList() {
        List<ApiClient> servers = new ArrayList<>(connectionManager.getApiClients());
        Collections.sort(servers, (client1, client2) -> Long.compare(client2.getDateLastAccessed(), client1.getDateLastAccessed()));
        for (ApiClient server : servers) {
            if (server.hasAccessToken() && server.getServerAddress() == null) {
                // Reconnect in background
                server.tryBackgroundReconnect();
            }
        }
        return servers;
    }

    /**
     * Returns the last used client only if it holds an access token. Null means either that there
     * is no such client or that it is not signed in.
     */
    public ApiClient getLastUsedClient() {
        ApiClient client = connectionManager.getLastUsedApiClient();
        if (client != null && client.hasAccessToken()) {
            return client;
        }
        return null;
    }

    public ApiClient getApiClient(String serverId) {
        return connectionManager.getApiClient(serverId);
    }

    /**
     * Searches audio, video and container types on the last used server. If there is no client or
     * its access token is empty, the error goes to response synchronously and no request is sent.
     */
    public void searchForItems(String query, Response<ApiClient.GetItemsResponse> response) {
        ApiClient apiClient = connectionManager.getLastUsedApiClient();
        if (apiClient != null && !TextUtils.isEmpty(apiClient.getAccessToken())) {
            String filters = "Audio,Video,Movie,Series,BoxSet,MusicAlbum,MusicArtist";
            getItemsFromSearchWithType(apiClient, query, filters, response);
        } else {
            response.onError(new IllegalStateException("Current user is not signed in."));
        }
    }


    /**
     * Fires four independent searches for songs, artists, albums and playlists, and collects the
     * results in callback, which calls onAllUpdated once all four have answered. A failed search
     * reports an empty list rather than an error, so the count still reaches four. Returns true
     * only when it has already reported an error to callback before sending anything, and false
     * once the requests are issued.
     */
    public boolean getAllSearchResults(ApiClient apiClient,String query,String audios,
                                       String artists,String albums,
                                       String genre,
                                       String playlists,
                                       SearchResultCallback callback){

        if(apiClient==null) {
            callback.onError(new IllegalArgumentException("ApiClient cannot be null"));
            return true;
        }
        if(TextUtils.isEmpty(apiClient.getAccessToken())) {
            callback.onError(new IllegalStateException("User is not signed in"));
            return true;
        }
        // A non-empty audios term replaces query itself, so it also becomes the fallback for the
        // artist, album and playlist terms. Example: query "rock", audios "jazz", artists empty;
        // the artist search then runs for "jazz".
        if(!TextUtils.isEmpty(audios))
            query=audios;

        // The four requests do not wait on each other, so their answers may arrive in any order;
        // each callback writes only to its own category list.
        getAudioItemsFromSearch(apiClient, query, new Response<ApiClient.GetItemsResponse>() {
                    @Override
                    public void onResponse(ApiClient.GetItemsResponse result) {
                        callback.onSongsUpdated(result.Items);
                    }

                    @Override
                    public void onError(Exception exception) {
                        callback.onSongsUpdated(Collections.emptyList());
                    }
                });

        // An empty category term falls back to the query, which may already have been replaced by
        // audios.
        if(TextUtils.isEmpty(artists))
            artists=query;
        getArtistFromSearch(apiClient, artists, new Response<ApiClient.GetItemsResponse>() {
                    @Override
                    public void onResponse(ApiClient.GetItemsResponse result) {
                        callback.onArtistUpdated(result.Items);
                    }

                    @Override
                    public void onError(Exception exception) {
                        callback.onArtistUpdated(Collections.emptyList());
                    }
                });

        if(TextUtils.isEmpty(albums))
            albums=query;

        getAlbumFromSearch(apiClient, albums, new Response<ApiClient.GetItemsResponse>() {
                    @Override
                    public void onResponse(ApiClient.GetItemsResponse result) {
                        callback.onAlbumsUpdated(result.Items);
                    }

                    @Override
                    public void onError(Exception exception) {
                        callback.onAlbumsUpdated(Collections.emptyList());
                    }
                });

        if(TextUtils.isEmpty(playlists))
            playlists=query;

        getPlaylistFromSearch(apiClient, playlists, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                callback.onPlaylistsUpdated(result.Items);
            }

            @Override
            public void onError(Exception exception) {
                callback.onPlaylistsUpdated(Collections.emptyList());
            }
        });

        return false;

    }

    /**
     * Wrappers that fix the item type for the shared search helper, so each returns at most 16
     * items of that one type.
     */
    public void getAudioItemsFromSearch(ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, query, "Audio", response);
    }

    public void getPlaylistFromSearch(ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, query, "Playlist", response);
    }
    /**
     * Artist search goes through the artist endpoint instead of the item search. It asks for a
     * single result (Limit 1) and skips the total record count.
     */
    public void getArtistFromSearch(ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("searchTerm", query);
        params.put("IncludeMedia", "false");
        params.put("IncludeArtists", "true");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "1");

        apiClient.getArtistItems(params, response);
    }
    public void getAlbumFromSearch(ApiClient apiClient, String query, final Response<ApiClient.GetItemsResponse> response) {
        getItemsFromSearchWithType(apiClient, query, "MusicAlbum", response);
    }


    /**
     * Returns up to 50 items of the given comma-separated types in random order, with no search
     * term. The query is recursive, so items in nested folders count too.
     */
    public void getRandomItemsWithType(ApiClient apiClient, String itemType, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> params = new HashMap<>();
        params.put("IncludeItemTypes", itemType);
        params.put("IncludeMedia", "true");
        params.put("IncludeArtists", "false");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "50");
        params.put("SortBy","Random");

        apiClient.getItems(apiClient.getUserId(), params, response);
    }

    /**
     * Shared search query. It matches searchTerm against the given comma-separated item types,
     * adds the ProductionYear and Overview fields, skips the total count and caps the result at 16
     * items.
     */
    private void getItemsFromSearchWithType(ApiClient apiClient, String query, String itemType, final Response<ApiClient.GetItemsResponse> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("searchTerm", query);
        params.put("IncludeItemTypes", itemType);
        params.put("IncludeMedia", "true");
        params.put("IncludeArtists", "false");
        params.put("Fields", "ProductionYear,Overview");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "16");

        apiClient.getItems(apiClient.getUserId(), params, response);
    }

    /**
     * Loads the signed-in user's top-level views and keeps only those whose collection type is in
     * allowedCollectionTypes; views with a null collection type are dropped. Each kept view
     * becomes a browsable item wrapped together with its source DTO. Playlist views get the id
     * serverId/__PLAYLIST__/viewId, and other views get serverId/__USER_VIEW__/viewId plus a
     * list-style browsable hint.
     */
    public void getUserViews(ApiClient apiClient, Response<List<UserViewMediaItemWrapper>> response) {
        apiClient.getUserViews(null, null, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                logger.Info("MediaSource.getUserViews ApiClient returned %d user views.", result.Items.size());
                List<UserViewMediaItemWrapper> mediaItems = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    String collectionType = item.getCollectionType();
                    if (collectionType != null && allowedCollectionTypes.contains(collectionType.toLowerCase())) {
                        Bundle bundle = new Bundle();
                        String mediaId = apiClient.getServerId() + "/";
                        if ("playlists".equalsIgnoreCase(collectionType)) {
                            mediaId = mediaId + PLAYLIST_ROOT + "/";
                        } else {
                            mediaId = mediaId + USER_VIEW + "/";
                            bundle.putInt(CONTENT_STYLE_BROWSABLE_HINT, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
                        }
                        mediaId = mediaId + item.getId();
                        // Metadata supplies the title and artwork. The bundle then replaces the
                        // description extras, and it stays empty for playlist views.
                        MediaMetadataCompat metaData = convertToMetadata(apiClient, mediaId, item);
                        MediaDescriptionCompat description = descriptionFromMetadata(metaData, bundle);
                        mediaItems.add(new UserViewMediaItemWrapper(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE, item));
                    }
                }
                logger.Info("MediaSource.getUserViews Found %d valid user views.", mediaItems.size());
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getUserViews Error getting user views.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Lists one page of the children of itemId. parentId is the root marker and picks the query:
     * the artist root gives that album artist's albums, the albums and songs roots give all albums
     * or songs below itemId, and the genre and tag roots filter by id. Any other value lists
     * direct children. mediaId is the id being browsed and is only used to build the next-page
     * entry.
     */
    public void getItemsForParent(ApiClient apiClient, String mediaId, String itemId, String parentId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        String filters;
        HashMap<String, String> params = new HashMap<String, String>();
        if (ARTIST_ROOT.equals(parentId)) {
            params.put("AlbumArtistIds", itemId);
            filters = "MusicAlbum";
            params.put("IncludeItemTypes", filters);
            params.put("Recursive", "true");
        } else if (ALBUMS_ROOT.equals(parentId)) {
            params.put("IncludeItemTypes", "MusicAlbum");
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
            params.put("ParentId", itemId);
        } else if (GENRES_ROOT.equals(parentId)) {
            params.put("GenreIds", itemId);
            params.put("IncludeItemTypes", "MusicAlbum");
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
        } else if (SONGS_ROOT.equals(parentId)) {
            params.put("IncludeItemTypes", "Audio");
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
            params.put("ParentId", itemId);
        } else if (TAGS_ROOT.equals(parentId)) {
            params.put("TagIds", itemId);
            params.put("Recursive", "true");
            params.put("SortBy", "SortName");
        } else {
            params.put("ParentId", itemId);
        }

        // Set default sort order if none is set by parentId matching
        if (params.get("SortBy") == null && !PLAYLIST_ROOT.equals(parentId)) {
            // Default order puts folders first, then disc number, track number and name. Children
            // of a playlist get no SortBy at all.
            params.put("SortBy", "IsFolder,ParentIndexNumber,IndexNumber,SortName");
        }
        // Video and other non-audio types are excluded in every branch, including the plain
        // ParentId case.
        params.put("ExcludeItemTypes", "Movie,Series,Season,Episode,Trailer,Video,Game,Photo,PhotoAlbum,LiveTvProgram,LiveTvChannel,Channel");
        // Page n starts at n times 500, so page 2 asks for items 1000 to 1499.
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));

        apiClient.getItems(apiClient.getUserId(), params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                // Paging decoration and child id building happen in handlePagedResponse, which all
                // paged listings share.
                handlePagedResponse(apiClient, result, mediaId, parentId, itemId, page, response);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getItemsForParent Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Returns album artists below itemId one page at a time, sorted by name. Only onResponse is
     * overridden here; the outer response is handed to the Response constructor.
     */
    public void getAlbumArtists(ApiClient apiClient, String mediaId, String itemId, String parentId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "SortName");
        params.put("Recursive", "true");
        params.put("ArtistType", "AlbumArtist");
        params.put("ParentId", itemId);
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));

        apiClient.getAlbumArtistItems(params, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, mediaId, parentId, itemId, page, response);
            }
        });
    }

    /**
     * Artist listing that counts both track artists and album artists.
     */
    public void getArtists(ApiClient apiClient, String mediaId, String itemId, String parentId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        getArtists(apiClient, mediaId, itemId, parentId, page, "Artist,AlbumArtist", response);
    }

    public void getComposers(ApiClient apiClient, String mediaId, String itemId, String parentId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        getArtists(apiClient, mediaId, itemId, parentId, page, "Composer", response);
    }

    /**
     * Shared by the artist and composer listings. type is sent as ArtistType, so it is either
     * "Artist,AlbumArtist" or "Composer".
     */
    private void getArtists(ApiClient apiClient, String mediaId, String itemId, String parentId, int page, String type, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "SortName");
        params.put("Recursive", "true");
        params.put("ArtistType", type);
        params.put("ParentId", itemId);
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));

        apiClient.getArtistItems(params, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, mediaId, parentId, itemId, page, response);
            }
        });
    }

    /**
     * Paged listing of tags below itemId. Their Tag type makes each result browsable in
     * handlePagedResponse, with an id under __TAGS__.
     */
    public void getTags(ApiClient apiClient, String mediaId, String itemId, String parentId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("IncludeItemTypes", "Tag");
        params.put("Recursive", "true");
        params.put("SortBy", "SortName");
        params.put("ParentId", itemId);
        params.put("StartIndex", String.valueOf(page * PAGE_SIZE));
        params.put("Limit", String.valueOf(PAGE_SIZE));

        apiClient.getItems(apiClient.getUserId(), params, new Response<ApiClient.GetItemsResponse>(response) {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                handlePagedResponse(apiClient, result, mediaId, parentId, itemId, page, response);
            }
        });
    }

    /**
     * Converts one page of results into MediaItems and adds entries around them. The output order
     * is: the optional Play All and Shuffle entries, then an optional top next-page entry, then
     * the items. When more pages exist, the items end with a second next-page entry.
     */
    private void handlePagedResponse(ApiClient apiClient, ApiClient.GetItemsResponse result, String mediaId, String parentId, String itemId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        List<BaseItemDto> items = result.Items;
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        // Integer division: 1234 records give 2, so pages 0 to 2 exist and the labels show
        // totalPages + 1 = 3.
        int totalPages = result.TotalRecordCount / PAGE_SIZE;
        boolean hasPlayableItems = false;
        for (BaseItemDto item : items) {
            // The child id depends on parentId as well as the item, so a playlist's children keep
            // the playlist id in their path.
            String itemMediaId = getMediaIdForChildItem(item, itemId, parentId);
            int flags;
            // Videos, folders, artists and tags are browsable. Everything else is playable and
            // sets hasPlayableItems.
            if ("video".equalsIgnoreCase(item.getMediaType()) || item.getIsFolderItem() || item.getIsArtist() || "Tag".equalsIgnoreCase(item.getType())) {
                flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
            } else {
                hasPlayableItems = true;
                flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
            }
            MediaMetadataCompat metaData = convertToMetadata(apiClient, itemMediaId, item);
            // Progress extras replace the description extras. When the item has no played
            // percentage, the description keeps what buildMetadata gave it.
            MediaDescriptionCompat description = descriptionFromMetadata(metaData, getPlaybackInfoExtras(item));
            mediaItems.add(new MediaBrowserCompat.MediaItem(description, flags));
        }
        logger.Info("MediaSource.getItemsForParent Found %d items for parentId: %s. Displaying %d",
                result.Items.size(), itemId, mediaItems.size());

        List<MediaBrowserCompat.MediaItem> finalMediaItems = new ArrayList<>();

        // Play All / Shuffle entries are left out for short lists of playable items
        if (!hasPlayableItems || mediaItems.size() > 2) {
            // Play All uses the id serverId/itemId and Shuffle uses serverId/__SHUFFLE__/itemId;
            // both are playable. The size test counts items before any next-page entry is added. A
            // two-song album gets neither entry, while a three-song album or a folder holding only
            // browsable children gets both.
            MediaDescriptionCompat.Builder playBuilder = new MediaDescriptionCompat.Builder()
                    .setMediaId(apiClient.getServerId() + "/" + itemId)
                    .setTitle("Play All")
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_play_arrow_white_24dp)));
            finalMediaItems.add(new MediaBrowserCompat.MediaItem(playBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            MediaDescriptionCompat.Builder shuffleBuilder = new MediaDescriptionCompat.Builder()
                    .setMediaId(apiClient.getServerId() + "/" + SHUFFLE + "/" + itemId)
                    .setTitle("Shuffle")
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.ic_shuffle_white_24dp)));
            finalMediaItems.add(new MediaBrowserCompat.MediaItem(shuffleBuilder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }

        // A next-page entry appears only while page is below totalPages. With totalPages at 2,
        // pages 0 and 1 get one and page 2 does not.
        if (page < totalPages) {
            String baseMediaId = mediaId;
            // Removes an existing page suffix before adding the new one, so paging on from
            // serverId/x?page=1 gives serverId/x?page=2 rather than a doubled suffix.
            int ix = baseMediaId.indexOf(pageQuery);
            if (ix > 0) {
                baseMediaId = baseMediaId.substring(0, ix);
            }
            mediaId = baseMediaId + pageQuery + (page + 1);
            Bundle topExtras = new Bundle();
            // The top entry carries the single-item list hint, while the bottom copy added below
            // gets an empty extras bundle.
            topExtras.putInt(CONTENT_STYLE_SINGLE_ITEM, CONTENT_STYLE_LIST_ITEM_HINT_VALUE);
            // Labels count from one. Page 0 with totalPages at 2 shows "Next Page (2/3)".
            MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaId)
                    .setTitle(String.format("Next Page (%d/%d)", page + 2, totalPages + 1))
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.baseline_arrow_forward_24)))
                    .setExtras(topExtras);

            finalMediaItems.add(new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));

            // Also append a next-page entry to the end of the item list
            Bundle extras = new Bundle();
            MediaDescriptionCompat bottomDescription = new MediaDescriptionCompat.Builder()
                    .setMediaId(mediaId)
                    .setTitle(String.format("Next Page (%d/%d)", page + 2, totalPages + 1))
                    .setIconUri(Uri.parse(RESOURCE_ROOT_URI + context.getResources().getResourceEntryName(R.drawable.baseline_arrow_forward_24)))
                    .setExtras(extras)
                    .build();

            // Added to mediaItems rather than finalMediaItems, so it ends up after the last real
            // item once mediaItems is appended below.
            mediaItems.add(new MediaBrowserCompat.MediaItem(bottomDescription, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE));
        }

        // Adding the items last keeps the Play All, Shuffle and top next-page entries at the head
        // of the list.
        finalMediaItems.addAll(mediaItems);
        response.onResponse(finalMediaItems);
    }

    /**
     * Lists the music genres below itemId that contain albums, sorted by name, as a single unpaged
     * list. convertToMediaItem makes each genre browsable with the id serverId/__GENRES__/genreId.
     */
    public void getGenres(ApiClient apiClient, String itemId, String parentId, int page, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "SortName");
        params.put("IncludeItemTypes", "MusicAlbum");
        params.put("Recursive", "true");
        params.put("ParentId", itemId);

        apiClient.getGenres(params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getGenres Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Returns up to 25 recently added audio tracks and albums. A null or empty array gives an
     * empty list rather than an error, and request errors are logged and then passed to response.
     */
    void getLatestMusic(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Limit", "25");
        params.put("EnableTotalRecordCount", "false");
        params.put("IncludeItemTypes", "Audio,MusicAlbum");

        apiClient.getLatestItems(null, params, new Response<BaseItemDto[]>() {
            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getLatestMusic Error getting items.", exception);
                response.onError(exception);
            }

            @Override
            public void onResponse(BaseItemDto[] result) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();

                if (result == null || result.length == 0) {
                    response.onResponse(mediaItems);
                    return;
                }
                for (BaseItemDto item : result) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(mediaItems);
            }
        });
    }

    /**
     * Played items sorted by the date last played, newest first. getMusic adds Limit 30 and the
     * Audio type, because neither is set here.
     */
    void getRecentlyPlayedMusic(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "DatePlayed");
        params.put("SortOrder", "Descending");
        params.put("Filters", "IsPlayed");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        getMusic(apiClient, null, params, response);
    }

    /**
     * Same query as the recent list, but ordered by play count with the highest first.
     */
    void getFrequentlyPlayedMusic(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "PlayCount");
        params.put("SortOrder", "Descending");
        params.put("Filters", "IsPlayed");
        params.put("Recursive", "true");
        params.put("EnableTotalRecordCount", "false");
        getMusic(apiClient, null, params, response);
    }

    /**
     * Up to 12 partly played audio items from the resume endpoint. Each one is converted with the
     * default media id.
     */
    void getContinueListening(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Limit", "12");
        params.put("EnableTotalRecordCount", "false");
        params.put("Fields", "BasicSyncInfo,CanDelete,PrimaryImageAspectRatio,ProductionYear");
        params.put("Recursive", "true");
        params.put("MediaTypes", "Audio");

        apiClient.getResumeItems(params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getContinueListening Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Returns up to 100 favorites of the given item types, sorted by name. Every item gets an id
     * of the form serverId/__FAVORITE_SONGS__/startIndex=i/itemId whatever its type, where i is
     * its zero-based position, so the third favorite gets startIndex=2.
     */
    void getFavoriteMusic(ApiClient apiClient, String filters, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "SortName");
        params.put("SortOrder", "Ascending");
        params.put("Filters", "IsFavorite");
        params.put("Recursive", "true");
        params.put("IncludeItemTypes", filters);
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "100");

        apiClient.getItems(apiClient.getUserId(), params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                int i = 0;
                for (BaseItemDto item : result.Items) {
                    String mediaId = apiClient.getServerId() + "/" + FAVORITE_SONGS + "/";
                    // i++ yields its old value, so the numbering starts at 0 and goes up by one
                    // per item in result order.
                    mediaId = mediaId + "startIndex=" + i++ + "/" + item.getId();
                    mediaItems.add(convertToMediaItem(apiClient, item, mediaId));
                }
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getMusic Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Favorite artists from the artist endpoint, sorted by name, with no limit or paging set. Each
     * one becomes browsable with the id serverId/__ARTISTS__/artistId.
     */
    void getFavoriteArtists(ApiClient apiClient, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "SortName");
        params.put("SortOrder", "Ascending");
        params.put("Filters", "IsFavorite");
        params.put("Recursive", "true");
        apiClient.getArtistItems(params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getFavoriteArtists Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Up to 50 playlists sorted by name. parentId narrows the query only when it is non-empty.
     */
    void getPlaylists(ApiClient apiClient, String parentId, Response<List<MediaBrowserCompat.MediaItem>> response) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("SortBy", "SortName");
        params.put("SortOrder", "Ascending");
        params.put("Recursive", "true");
        params.put("IncludeItemTypes", "Playlist");
        params.put("EnableTotalRecordCount", "false");
        params.put("Limit", "50");
        getMusic(apiClient, parentId, params, response);
    }

    /**
     * Fills in only the parameters the caller left unset: Limit 30, ParentId when parentId is
     * non-empty, and IncludeItemTypes Audio. A null map is replaced by a new one, while a map that
     * is passed in is changed in place.
     */
    private void getMusic(ApiClient apiClient, String parentId, HashMap<String, String> params, Response<List<MediaBrowserCompat.MediaItem>> response) {
        if (params == null) params = new HashMap<String, String>();
        if (params.get("Limit") == null) params.put("Limit", "30");
        if (!TextUtils.isEmpty(parentId)) params.put("ParentId", parentId);
        if (params.get("IncludeItemTypes") == null) params.put("IncludeItemTypes", "Audio");

        apiClient.getItems(apiClient.getUserId(), params, new Response<ApiClient.GetItemsResponse>() {
            @Override
            public void onResponse(ApiClient.GetItemsResponse result) {
                List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
                for (BaseItemDto item : result.Items) {
                    mediaItems.add(convertToMediaItem(apiClient, item));
                }
                response.onResponse(mediaItems);
            }

            @Override
            public void onError(Exception exception) {
                logger.ErrorException("MediaSource.getMusic Error getting items.", exception);
                response.onError(exception);
            }
        });
    }

    /**
     * Uses the default media id built from the server id and the kind of item.
     */
    private static MediaBrowserCompat.MediaItem convertToMediaItem(ApiClient apiClient, BaseItemDto item) {
        return convertToMediaItem(apiClient, item, null);
    }

    /**
     * Folders, artists and music genres are browsable; everything else is playable. Without a
     * given mediaId the id is serverId/[marker/]itemId, with the marker checked in the order
     * artist, playlist, genre, so an album gets serverId/albumId with no marker. Progress extras
     * are attached when the item has a played percentage.
     */
    private static MediaBrowserCompat.MediaItem convertToMediaItem(ApiClient apiClient, BaseItemDto item, String mediaId) {
        int flags;
        if (item.getIsFolderItem() || item.getIsArtist() || item.getIsMusicGenre()) {
            flags = MediaBrowserCompat.MediaItem.FLAG_BROWSABLE;
        } else {
            flags = MediaBrowserCompat.MediaItem.FLAG_PLAYABLE;
        }
        if (mediaId == null || mediaId.isEmpty()) {
            mediaId = apiClient.getServerId() + "/";
            if (item.getIsArtist()) {
                mediaId = mediaId + ARTIST_ROOT + "/";
            } else if (item.getIsPlaylist()) {
                mediaId = mediaId + PLAYLIST_ROOT + "/";
            } else if (item.getIsMusicGenre()) {
                mediaId = mediaId + GENRES_ROOT + "/";
            }
            mediaId = mediaId + item.getId();
        }
        MediaMetadataCompat metaData = convertToMetadata(apiClient, mediaId, item);
        MediaDescriptionCompat description = descriptionFromMetadata(metaData, getPlaybackInfoExtras(item));
        return new MediaBrowserCompat.MediaItem(description, flags);
    }

    /**
     * The fallback icon is loaded only when the item has no server image, so items with artwork
     * never touch the icon cache.
     */
    private static MediaMetadataCompat convertToMetadata(ApiClient apiClient, String mediaId, BaseItemDto baseItem) {
        String imageUrl = getImageUrl(apiClient, baseItem);
        Bitmap iconBitmap = null;
        if (imageUrl == null) {
            iconBitmap = getDefaultBitmap(baseItem);
        }
        return QueueManager.buildMetadata(baseItem, mediaId, null, imageUrl, iconBitmap);
    }

    /**
     * Maps the server item type to a cached icon. Unknown types are logged and return null, which
     * leaves the item without an icon bitmap.
     */
    private static Bitmap getDefaultBitmap(BaseItemDto baseItemDto) {
        switch (baseItemDto.getType()) {
            case "CollectionFolder":
            case "Folder":
            case "Genre":
            case "MusicGenre":
            case "UserView":
                return defaultMediaIconBitmapCache.getFolderIcon();
            case "Audio":
                return defaultMediaIconBitmapCache.getAudioIcon();
            case "Playlist":
                return defaultMediaIconBitmapCache.getPlaylistIcon();
            case "Person":
            case "MusicArtist":
            case "User":
                return defaultMediaIconBitmapCache.getPersonIcon();
            case "MusicAlbum":
                return defaultMediaIconBitmapCache.getAlbumIcon();
            case "Tag":
                return defaultMediaIconBitmapCache.getTagIcon();
            default:
                Log.i("MediaSource", "No default icon for item type " + baseItemDto.getType());
                return null;
        }
    }

    /**
     * Builds completion extras from the played percentage, or returns null when there is none, and
     * then descriptionFromMetadata keeps the metadata's own description. The server value runs
     * from 0 to 100 and is scaled and clamped to 0 to 1. For example, 50 gives 0.5 and status 1, 0
     * and 3 give status 0, both 100 and 150 give 1.0 and status 2, and -10 clamps to 0 and gives
     * status 0.
     */
    private static Bundle getPlaybackInfoExtras(BaseItemDto baseItemDto) {
        UserItemDataDto userItemDataDto = baseItemDto.getUserData();
        if (userItemDataDto != null && userItemDataDto.getPlayedPercentage() != null) {
            Bundle extras = new Bundle();
            double percentage = userItemDataDto.getPlayedPercentage();
            percentage = Math.min(Math.max(percentage/100d, 0d), 1d);
            extras.putDouble("androidx.media.MediaItem.Extras.COMPLETION_PERCENTAGE", percentage);
            // Playback status: 0 = not played, 1 = partially played, 2 = fully played
            if (percentage > 0.05d && percentage < 0.95d) {
                extras.putInt("android.media.extra.PLAYBACK_STATUS", 1);
            } else if (percentage <= 0.05d) {
                extras.putInt("android.media.extra.PLAYBACK_STATUS", 0);
            } else {
                extras.putInt("android.media.extra.PLAYBACK_STATUS", 2);
            }
            return extras;
        } else {
            return null;
        }
    }

    /**
     * Builds child ids for paged listings. Videos get EMPTY_PATH, and children of a playlist keep
     * the playlist in their id as serverId/__PLAYLIST__/playlistId/childId. Artists listed under
     * the artist, album artist or composer roots get serverId/__ARTISTS__/artistId, tags get
     * serverId/__TAGS__/tagId, and anything else gets serverId/childId. The server id is read from
     * the item, not from the client.
     */
    private static String getMediaIdForChildItem(BaseItemDto item, String itemId, String parentId) {
        if ("video".equalsIgnoreCase(item.getMediaType())) {
            return EMPTY_PATH;
        }

        String mediaId = item.getServerId() + "/";
        if (PLAYLIST_ROOT.equals(parentId)) {
            mediaId =  mediaId + PLAYLIST_ROOT + "/" + itemId + "/";
        } else if (item.getIsArtist() && (ARTIST_ROOT.equals(parentId) ||
                ALBUM_ARTIST_ROOT.equals(parentId) || COMPOSERS_ROOT.equals(parentId))) {
            mediaId = mediaId + ARTIST_ROOT + "/";
        } else if ("Tag".equalsIgnoreCase(item.getType())) {
            mediaId = mediaId + TAGS_ROOT + "/";
        }
        mediaId = mediaId + item.getId();

        return mediaId;
    }
    /**
     * Returns the metadata's own description when extras is null. Otherwise it copies every
     * description field into a new builder so that the given extras can be set, replacing any
     * extras the metadata description had.
     */
    public static MediaDescriptionCompat descriptionFromMetadata(MediaMetadataCompat metadata, Bundle extras) {
        if (extras == null) {
            return metadata.getDescription();
        }
        MediaDescriptionCompat description = metadata.getDescription();
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        builder.setMediaId(description.getMediaId());
        builder.setTitle(description.getTitle());
        builder.setSubtitle(description.getSubtitle());
        builder.setDescription(description.getDescription());
        builder.setIconBitmap(description.getIconBitmap());
        builder.setIconUri(description.getIconUri());
        builder.setMediaUri(description.getMediaUri());
        builder.setExtras(extras);

        return builder.build();
    }

    /**
     * Builds metadata without browse flags. Items typed MusicArtist get the __ARTISTS__ marker,
     * and items that are playlists by type or by collection type get __PLAYLIST__; all others get
     * serverId/itemId.
     */
    public static List<MediaMetadataCompat> convertToMetadataList(ApiClient apiClient, List<BaseItemDto> items) {
        List<MediaMetadataCompat> metadataList = new ArrayList<>();
        for (BaseItemDto item : items) {
            String mediaId = apiClient.getServerId() + "/";
            if ("MusicArtist".equalsIgnoreCase(item.getType())) {
                mediaId = mediaId + ARTIST_ROOT + "/";
            }
            if ("playlists".equalsIgnoreCase(item.getCollectionType()) ||
                    "playlist".equalsIgnoreCase(item.getType())) {
                mediaId = mediaId + PLAYLIST_ROOT + "/";
            }
            mediaId = mediaId + item.getId();
            metadataList.add(convertToMetadata(apiClient, mediaId, item));
        }
        return metadataList;
    }

    /**
     * Pairs a user view's MediaItem with the DTO it came from, so callers can read view details
     * that the description does not carry.
     */
    public static class UserViewMediaItemWrapper {
        private final MediaBrowserCompat.MediaItem mediaItem;
        private final BaseItemDto userView;

        public UserViewMediaItemWrapper(MediaDescriptionCompat description, int flags, BaseItemDto userView) {
            this.mediaItem = new MediaBrowserCompat.MediaItem(description, flags);
            this.userView = userView;
        }

        public BaseItemDto getUserView() {
            return userView;
        }

        public MediaBrowserCompat.MediaItem getMediaItem() {
            return mediaItem;
        }
    }

    /**
     * Looks up the client by the item's server id. It returns an empty string, not null, when
     * there is no client or the client is not signed in, and returns null when signed in but the
     * item has no image.
     */
    public String getImageUrl(BaseItemDto baseItemDto) {
        ApiClient apiClient = connectionManager.getApiClient(baseItemDto.getServerId());
        if (apiClient == null || TextUtils.isEmpty(apiClient.getAccessToken())) {
            return "";
        }
        return getImageUrl(apiClient, baseItemDto);
    }

    /**
     * Picks the first image available. The order is the display primary image, then the item's
     * logo, art, banner and thumb (these only when the item has an id), then the series primary
     * image, then the album primary image, and null if there is none. A track with no image of its
     * own but with an album image resolves to the album's primary image.
     */
    public static String getImageUrl(ApiClient apiClient, BaseItemDto baseItemDto) {
        if (baseItemDto.getId() != null) {
            if (baseItemDto.getHasDisplayPrimaryImage()) {
                return getImageUrl(apiClient, baseItemDto.getDisplayPrimaryImageItemId(), baseItemDto.getDisplayPrimaryImageTag(), ImageType.Primary);
            }

            if (baseItemDto.getHasLogo()) {
                return getImageUrl(apiClient, baseItemDto.getId(), baseItemDto.getImageTags().get(ImageType.Logo), ImageType.Logo);
            }

            if (baseItemDto.getHasArtImage()) {
                return getImageUrl(apiClient, baseItemDto.getId(), baseItemDto.getImageTags().get(ImageType.Art), ImageType.Art);
            }

            if (baseItemDto.getHasBanner()) {
                return getImageUrl(apiClient, baseItemDto.getId(), baseItemDto.getImageTags().get(ImageType.Banner), ImageType.Banner);
            }

            if (baseItemDto.getHasThumb()) {
                return getImageUrl(apiClient, baseItemDto.getId(), baseItemDto.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
            }
        }

        if (baseItemDto.getSeriesId() != null && baseItemDto.getSeriesPrimaryImageTag() != null) {
            return getImageUrl(apiClient, baseItemDto.getSeriesId(), baseItemDto.getSeriesPrimaryImageTag(), ImageType.Primary);
        }

        if (baseItemDto.getAlbumId() != null && baseItemDto.getAlbumPrimaryImageTag() != null) {
            return getImageUrl(apiClient, baseItemDto.getAlbumId(), baseItemDto.getAlbumPrimaryImageTag(), ImageType.Primary);
        }

        return null;
    }

    /**
     * Thumb-only lookup: the item's own thumb first, then a parent's thumb, then the series thumb,
     * and null when none exists.
     */
    public static String getThumbUrl(ApiClient apiClient, BaseItemDto baseItemDto) {
        if (baseItemDto.getId() != null && baseItemDto.getHasThumb()) {
            return getImageUrl(apiClient, baseItemDto.getId(), baseItemDto.getImageTags().get(ImageType.Thumb), ImageType.Thumb);
        }

        if (baseItemDto.getParentThumbItemId() != null && baseItemDto.getParentThumbImageTag() != null) {
            return getImageUrl(apiClient, baseItemDto.getParentThumbItemId(), baseItemDto.getParentThumbImageTag(), ImageType.Thumb);
        }

        if (baseItemDto.getSeriesId() != null && baseItemDto.getSeriesThumbImageTag() != null) {
            return getImageUrl(apiClient, baseItemDto.getSeriesId(), baseItemDto.getSeriesThumbImageTag(), ImageType.Thumb);
        }

        return null;
    }


    /**
     * Collects the four category results from getAllSearchResults. Each update appends its list
     * and increments nRes, and the update that brings nRes to nTot calls onAllUpdated with all
     * four lists. The update methods are private and are reached only from the enclosing class;
     * they are synchronized, as the four answers come on OkHttp's threads, maybe at once.
     * onError is called only for the early failures in getAllSearchResults, not when a single
     * search fails.
     */
    public static abstract class SearchResultCallback{

        /**
         * Matches the number of category searches getAllSearchResults sends, one update call each.
         */
        private final int nTot=4;


        private final List<BaseItemDto> songs = new ArrayList<>();
        private final List<BaseItemDto> artists = new ArrayList<>();
        private final List<BaseItemDto> albums = new ArrayList<>();
        private final List<BaseItemDto> playlists = new ArrayList<>();
        int nRes=0;


        private synchronized void onSongsUpdated( List<BaseItemDto> items){
            songs.addAll(items);
            nRes++;
            if(nRes>=nTot) onAllUpdated(songs, artists, albums, playlists);
        }
        private synchronized void onArtistUpdated( List<BaseItemDto> items){
            artists.addAll(items);
            nRes++;
            if(nRes>=nTot) onAllUpdated(songs, artists, albums, playlists);
        }
        private synchronized void onAlbumsUpdated( List<BaseItemDto> items){
            albums.addAll(items);
            nRes++;
            if(nRes>=nTot) onAllUpdated(songs, artists, albums, playlists);
        }
        private synchronized void onPlaylistsUpdated( List<BaseItemDto> items){
            playlists.addAll(items);
            nRes++;
            if(nRes>=nTot) onAllUpdated(songs, artists, albums, playlists);
        }

        abstract void onAllUpdated(List<BaseItemDto> songs, List<BaseItemDto> artists
                , List<BaseItemDto> albums, List<BaseItemDto> playlists);

        abstract void onError(Exception error);
    }


    /**
     * Builds a scaled image URL for an item id and image tag, limited to 400 pixels wide; only
     * Backdrop images are left unscaled. The client's access token goes into the api_key query
     * parameter, so the returned URL carries the token.
     */
    public static String getImageUrl(ApiClient apiClient, String itemId, String imageTag, ImageType imageType) {
        Integer maxWidth = 400;
        if (imageType == ImageType.Backdrop) {
            // don't compress background images
            maxWidth = null;
        }

        ImageOptions imageOptions = new ImageOptions();
        imageOptions.setTag(imageTag);
        imageOptions.setImageType(imageType);
        imageOptions.setMaxWidth(maxWidth);
        HashMap<String, String> query = new HashMap<>();
        query.put("api_key", apiClient.getAccessToken());
        return apiClient.getScaledImageUrl(itemId, imageOptions, query);
    }

    /**
     * Icon bitmaps are created on first request and reused after that. Each getter returns null,
     * and creates nothing, while no Context has been set.
     */
    private static class DefaultMediaIconBitmapCache {
        private Context context;
        private Bitmap tagIcon;
        private Bitmap albumIcon;
        private Bitmap personIcon;
        private Bitmap playlistIcon;
        private Bitmap folderIcon;
        private Bitmap audioIcon;

        /**
         * Called from every MediaSource constructor. Icons already created stay cached when the
         * Context changes.
         */
        public void setContext(Context context) {
            this.context = context;
        }

        public Bitmap getAlbumIcon() {
            if (albumIcon == null && this.context != null) {
                albumIcon = getBitmap(this.context, R.drawable.outline_album_white_24);
            }
            return albumIcon;
        }

        public Bitmap getPersonIcon() {
            if (personIcon == null && this.context != null) {
                personIcon = getBitmap(this.context, R.drawable.rounded_person_white_24);
            }
            return personIcon;
        }

        public Bitmap getFolderIcon() {
            if (folderIcon == null && this.context != null) {
                folderIcon = getBitmap(this.context, R.drawable.outline_folder_white_24);
            }
            return folderIcon;
        }

        public Bitmap getTagIcon() {
            if (tagIcon == null && this.context != null) {
                tagIcon = getBitmap(this.context, R.drawable.rounded_label_white_24);
            }
            return tagIcon;
        }

        public Bitmap getPlaylistIcon() {
            if (playlistIcon == null && this.context != null) {
                playlistIcon = getBitmap(this.context, R.drawable.rounded_list_alt_white_24);
            }
            return playlistIcon;
        }

        public Bitmap getAudioIcon() {
            if (audioIcon == null && this.context != null) {
                audioIcon = getBitmap(this.context, R.drawable.rounded_music_note_white_24);
            }
            return audioIcon;
        }

        /**
         * Bitmap drawables are returned as they are. Any other drawable is drawn at 128 by 128
         * pixels, with bounds from 64 to 192 on each axis, centered on a 256 by 256 bitmap filled
         * with the MediaIconBackground color.
         */
        private Bitmap getBitmap(Context context, int drawable) {
            Drawable content = ContextCompat.getDrawable(context, drawable);
            if (content == null) {
                return null;
            } else if (content instanceof BitmapDrawable) {
                return ((BitmapDrawable) content).getBitmap();
            }

            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(ContextCompat.getColor(context, R.color.MediaIconBackground));
            content.setBounds(64, 64, 192, 192);
            content.draw(canvas);
            return bitmap;
        }
    }
}
