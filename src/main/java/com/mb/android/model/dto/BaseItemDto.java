/*
 * Carries one library item's fields with getters and setters, and derives a few values from them.
 * Type checks compare Type ignoring case. Image checks look for a non-null tag in ImageTags.
 * getMediaId and getFullName join fields into strings. Null Boolean and map fields read as false
 * or absent rather than throwing.
 */
package com.mb.android.model.dto;

import com.mb.android.model.entities.ImageType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A library item as the server describes it; also kept as JSON for offline items.
 */
public class BaseItemDto {

    private String Id;
    private String Name;
    private String ServerId;
    private String Type;
    private String MediaType;
    private String CollectionType;
    private String ParentId;
    private String AlbumId;
    private String Album;
    private String AlbumArtist;
    private String AlbumPrimaryImageTag;
    /**
     * Artist names as plain strings; ArtistItems holds name-id pairs and, unlike this list, has a
     * setter.
     */
    private List<String> Artists;
    private ArrayList<NameIdPair> ArtistItems;
    private List<String> Genres;
    private String SeriesId;
    private String SeriesName;
    private String SeriesPrimaryImageTag;
    private String SeriesThumbImageTag;
    private String SeasonId;
    private String SeasonName;
    private String ParentThumbItemId;
    private String ParentThumbImageTag;
    /**
     * Boxed, as are ParentIndexNumber, RunTimeTicks and PrimaryImageAspectRatio, so null means the
     * value was never given; callers that unbox them must check for null first.
     */
    private Integer IndexNumber;
    private Integer ParentIndexNumber;
    private String SortName;
    private Boolean IsFolder;
    private Date DateCreated;
    private Date PremiereDate;
    private String Overview;
    private Double PrimaryImageAspectRatio;
    private Long RunTimeTicks;
    /**
     * Primitive, so it reads false when never set, unlike the boxed IsFolder.
     */
    private boolean SupportsResume;
    private UserItemDataDto UserData;
    private List<MediaSourceInfo> MediaSources;
    /**
     * Image tag per image type; a missing key and a null tag both count as no image in hasImage
     * and getDisplayPrimaryImageTag.
     */
    private Map<ImageType, String> ImageTags;
    private String PlaylistItemId;
    private String[] Subviews;

    public String getId() {
        return Id;
    }

    public void setId(String value) {
        Id = value;
    }

    public String getName() {
        return Name;
    }

    public void setName(String value) {
        Name = value;
    }

    public String getServerId() {
        return ServerId;
    }

    public String getType() {
        return Type;
    }

    public void setType(String value) {
        Type = value;
    }

    public String getMediaType() {
        return MediaType;
    }

    public void setMediaType(String value) {
        MediaType = value;
    }

    public String getCollectionType() {
        return CollectionType;
    }

    public String getParentId() {
        return ParentId;
    }

    public void setParentId(String value) {
        ParentId = value;
    }

    public String getAlbumId() {
        return AlbumId;
    }

    public void setAlbumId(String value) {
        AlbumId = value;
    }

    public String getAlbum() {
        return Album;
    }

    public void setAlbum(String value) {
        Album = value;
    }

    public String getAlbumArtist() {
        return AlbumArtist;
    }

    public String getAlbumPrimaryImageTag() {
        return AlbumPrimaryImageTag;
    }

    public List<String> getArtists() {
        return Artists;
    }

    public ArrayList<NameIdPair> getArtistItems() {
        return ArtistItems;
    }

    public void setArtistItems(ArrayList<NameIdPair> value) {
        ArtistItems = value;
    }

    public List<String> getGenres() {
        return Genres;
    }

    public String getSeriesId() {
        return SeriesId;
    }

    public void setSeriesId(String value) {
        SeriesId = value;
    }

    public String getSeriesName() {
        return SeriesName;
    }

    public String getSeriesPrimaryImageTag() {
        return SeriesPrimaryImageTag;
    }

    public String getSeriesThumbImageTag() {
        return SeriesThumbImageTag;
    }

    public String getSeasonId() {
        return SeasonId;
    }

    public void setSeasonId(String value) {
        SeasonId = value;
    }

    public String getSeasonName() {
        return SeasonName;
    }

    public String getParentThumbItemId() {
        return ParentThumbItemId;
    }

    public String getParentThumbImageTag() {
        return ParentThumbImageTag;
    }

    public Integer getIndexNumber() {
        return IndexNumber;
    }

    public void setIndexNumber(Integer value) {
        IndexNumber = value;
    }

    public Integer getParentIndexNumber() {
        return ParentIndexNumber;
    }

    public void setParentIndexNumber(Integer value) {
        ParentIndexNumber = value;
    }

    public String getSortName() {
        return SortName;
    }

    public void setSortName(String value) {
        SortName = value;
    }

    public Boolean getIsFolder() {
        return IsFolder;
    }

    public void setIsFolder(Boolean value) {
        IsFolder = value;
    }

    public Date getDateCreated() {
        return DateCreated;
    }

    public void setDateCreated(Date value) {
        DateCreated = value;
    }

    public Date getPremiereDate() {
        return PremiereDate;
    }

    public String getOverview() {
        return Overview;
    }

    public Double getPrimaryImageAspectRatio() {
        return PrimaryImageAspectRatio;
    }

    public Long getRunTimeTicks() {
        return RunTimeTicks;
    }

    public void setRunTimeTicks(Long value) {
        RunTimeTicks = value;
    }

    public boolean getSupportsResume() {
        return SupportsResume;
    }

    public UserItemDataDto getUserData() {
        return UserData;
    }

    public void setUserData(UserItemDataDto value) {
        UserData = value;
    }

    public List<MediaSourceInfo> getMediaSources() {
        return MediaSources;
    }

    public void setMediaSources(List<MediaSourceInfo> value) {
        MediaSources = value;
    }

    public Map<ImageType, String> getImageTags() {
        return ImageTags;
    }

    public String getPlaylistItemId() {
        return PlaylistItemId;
    }

    public void setPlaylistItemId(String value) {
        PlaylistItemId = value;
    }

    public String[] getSubviews() {
        return Subviews;
    }

    /**
     * IsFolder is a Boolean that may be null; null counts as not a folder, so callers get a plain
     * boolean without a null check.
     */
    public boolean getIsFolderItem() {
        return IsFolder != null && IsFolder;
    }

    /**
     * Compares Type ignoring case, so "musicartist" also matches; a null Type gives false because
     * equalsIgnoreCase(null) is false. The two checks below work the same way.
     */
    public boolean getIsArtist() {
        return "MusicArtist".equalsIgnoreCase(Type);
    }

    public boolean getIsPlaylist() {
        return "Playlist".equalsIgnoreCase(Type);
    }

    public boolean getIsMusicGenre() {
        return "MusicGenre".equalsIgnoreCase(Type);
    }

    /**
     * Shared by the getHas methods: true only when ImageTags exists and holds a non-null tag for
     * the type, so an item whose map lacks Logo gives false from getHasLogo.
     */
    private boolean hasImage(ImageType type) {
        return ImageTags != null && ImageTags.get(type) != null;
    }

    public boolean getHasThumb() {
        return hasImage(ImageType.Thumb);
    }

    public boolean getHasLogo() {
        return hasImage(ImageType.Logo);
    }

    public boolean getHasArtImage() {
        return hasImage(ImageType.Art);
    }

    public boolean getHasBanner() {
        return hasImage(ImageType.Banner);
    }

    public boolean getHasDisplayPrimaryImage() {
        return hasImage(ImageType.Primary);
    }

    /**
     * Always the item's own Id, even when AlbumPrimaryImageTag or SeriesPrimaryImageTag are set;
     * pair it with getDisplayPrimaryImageTag, which reads the same item's Primary tag.
     */
    public String getDisplayPrimaryImageItemId() {
        return Id;
    }

    /**
     * Null when there is no map or no Primary entry, matching getHasDisplayPrimaryImage being
     * false.
     */
    public String getDisplayPrimaryImageTag() {
        return ImageTags == null ? null : ImageTags.get(ImageType.Primary);
    }

    /**
     * serverId/itemId, the media browser's id for the item itself.
     */
    public String getMediaId() {
        // Plain concatenation: ServerId "s1" and Id "42" give "s1/42", while a null ServerId gives
        // "null/42" rather than failing.
        return ServerId + "/" + Id;
    }

    /**
     * Episodes are named with their series, for example "Series - Episode".
     */
    public String getFullName() {
        // The type check ignores case, so "episode" qualifies. A missing SeriesName falls back to
        // Name alone. Any other type, such as "Movie", returns Name unchanged, which may be null.
        return "Episode".equalsIgnoreCase(Type) && SeriesName != null ? SeriesName + " - " + Name : Name;
    }

    /**
     * Returns Overview unchanged; getOverview reads the same field.
     */
    public String getDescription() {
        return Overview;
    }

    /**
     * Returns Name for any item type, without the series prefix that getFullName adds to episodes.
     */
    public String getEpisodeTitle() {
        return Name;
    }
}
