/*
 * Defines the Room row for a synced library item, unique per ServerId and ItemId pair. It stores
 * the full item as JSON, with copies of selected fields in their own columns for querying. Each
 * column acts as a cache over the deserialized item: a getter returns the column if it is set, and
 * otherwise reads the value from the item and keeps it. Setters write the column and push the
 * value into the item object if it has been loaded. ItemJson is rewritten from the item only by
 * setItem or saveLibraryItem.
 */
package com.mb.android.sync.data.database;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.mb.android.apiinteraction.android.GsonJsonSerializer;
import com.mb.android.model.dto.BaseItemDto;
import com.mb.android.model.serialization.IJsonSerializer;
import com.mb.android.sync.data.SyncJobStatus;

import java.util.Date;

/**
 * The unique index makes a second insert with the same ServerId and ItemId fail under the DAO's
 * ABORT strategy.
 */
@Entity(tableName = "library_items", indices = @Index(value = {"ServerId", "ItemId"}, unique = true))
public class LocalItem {
    // Zero until Room assigns a value on insert; the ExoPlayer-aware database also uses it as the
    // download id.
    @PrimaryKey(autoGenerate = true)
    public long Id;

    @ColumnInfo
    public String LocalPath;

    @ColumnInfo
    public String ItemId;

    @ColumnInfo
    public String ServerId;

    @ColumnInfo
    public SyncJobStatus Status;

    @ColumnInfo
    public Integer SyncGuid;

    @ColumnInfo
    public Integer SyncJobItemId;

    // Package-private so code in this package can read and write the stored JSON; this is the text
    // that getItem parses.
    @ColumnInfo
    String ItemJson;

    @ColumnInfo
    private String Type;

    @ColumnInfo
    private String ParentId;

    @ColumnInfo
    private String AlbumId;

    @ColumnInfo
    private String SeasonId;

    @ColumnInfo
    private String SeriesId;

    @ColumnInfo
    private String MediaType;

    @ColumnInfo
    private String SortName;

    @ColumnInfo
    private Boolean IsFolder;

    @ColumnInfo
    private Date DateCreated;

    @ColumnInfo
    private Integer IndexNumber;

    @ColumnInfo
    private Integer ParentIndexNumber;

    @Ignore
    public BaseItemDto getItem() {

        // Parsed once and cached in Item; later calls return the same object even if ItemJson
        // changes afterwards.
        if (Item == null) {
            Item = jsonSerializer.DeserializeFromString(ItemJson, BaseItemDto.class);
        }

        return Item;
    }

    public void setItem(BaseItemDto value) {

        Item = value;

        // Serializes at once, so ItemJson and Item agree after this call.
        ItemJson = jsonSerializer.SerializeToString(value);
    }

    // Needed before saving once setters have changed a loaded item, because setters update Item
    // but not ItemJson; if Item was never loaded, ItemJson stays unchanged.
    void saveLibraryItem() {
        if (Item != null) {
            ItemJson = jsonSerializer.SerializeToString(Item);
        }
    }

    public String getType() {

        // A null column falls back to the item; e.g. a row with Type null whose JSON holds type
        // "Audio" returns "Audio" and keeps it in the field.
        if (Type == null) {
            Type = getItem().getType();
        }

        return Type;
    }

    public void setType(String value) {

        Type = value;

        // Only a loaded item is updated; ItemJson reflects the change only after saveLibraryItem
        // or setItem runs.
        if (Item != null) {
            Item.setType(value);
        }
    }

    public String getParentId() {

        if (ParentId == null) {
            ParentId = getItem().getParentId();
        }

        return ParentId;
    }

    public void setParentId(String value) {

        ParentId = value;

        if (Item != null) {
            Item.setParentId(value);
        }
    }

    public String getAlbumId() {
        if (AlbumId == null) {
            AlbumId = getItem().getAlbumId();
        }

        return AlbumId;
    }

    public void setAlbumId(String value) {
        AlbumId = value;

        if (Item != null) {
            Item.setAlbumId(value);
        }
    }

    public String getSeasonId() {
        if (SeasonId == null) {
            SeasonId = getItem().getSeasonId();
        }

        return SeasonId;
    }

    public void setSeasonId(String value) {
        SeasonId = value;

        if (Item != null) {
            Item.setSeasonId(value);
        }
    }

    public String getSeriesId() {
        if (SeriesId == null) {
            SeriesId = getItem().getSeriesId();
        }

        return SeriesId;
    }

    public void setSeriesId(String value) {
        SeriesId = value;

        if (Item != null) {
            Item.setSeriesId(value);
        }
    }

    public String getMediaType() {

        if (MediaType == null) {
            MediaType = getItem().getMediaType();
        }

        return MediaType;
    }

    public void setMediaType(String value) {

        MediaType = value;

        if (Item != null) {
            Item.setMediaType(value);
        }
    }

    public String getSortName() {

        if (SortName == null) {
            SortName = getItem().getSortName();
        }

        return SortName;
    }

    public void setSortName(String value) {

        SortName = value;

        if (Item != null) {
            Item.setSortName(value);
        }
    }

    public Boolean getIsFolder() {

        // The Boolean wrapper lets null mean "not yet read", which is distinct from false.
        if (IsFolder == null) {
            IsFolder = getItem().getIsFolder();
        }

        return IsFolder;
    }

    public void setIsFolder(Boolean value) {

        IsFolder = value;

        if (Item != null) {
            Item.setIsFolder(value);
        }
    }

    public Date getDateCreated() {

        if (DateCreated == null) {
            DateCreated = getItem().getDateCreated();
        }

        return DateCreated;
    }

    public void setDateCreated(Date value) {

        DateCreated = value;

        if (Item != null) {
            Item.setDateCreated(value);
        }
    }

    public Integer getIndexNumber() {

        // If the item's own value is also null, the field stays null and the fallback is taken
        // again on each call.
        if (IndexNumber == null) {
            IndexNumber = getItem().getIndexNumber();
        }

        return IndexNumber;
    }


    public void setIndexNumber(Integer value) {

        IndexNumber = value;

        if (Item != null) {
            Item.setIndexNumber(value);
        }
    }


    public Integer getParentIndexNumber() {

        if (ParentIndexNumber == null) {
            ParentIndexNumber = getItem().getParentIndexNumber();
        }

        return ParentIndexNumber;
    }

    public void setParentIndexNumber(Integer value) {

        ParentIndexNumber = value;

        if (Item != null) {
            Item.setParentIndexNumber(value);
        }
    }

    // Not stored as a column; filled by getItem or setItem.
    @Ignore
    private BaseItemDto Item;
    // Created for every instance, including those Room builds from rows.
    @Ignore
    private transient IJsonSerializer jsonSerializer = new GsonJsonSerializer();

    // Receives the result of queries that select only LocalPath and ItemId, matched by column
    // name.
    public static class ItemIdPathPair {
        public String LocalPath;
        public String ItemId;
    }
}
