/*
 * Implements OfflineActionDao with explicitly bound SQLite statements. Insert and delete go
 * through Room adapters that bind OfflineAction fields to numbered placeholders, each call inside
 * its own transaction. getAllByServerId reads rows through a cursor and maps each column back to a
 * field. Date values pass through Converters in both directions, and nullable fields map to SQL
 * NULL.
 */
package com.mb.android.sync.data.database;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class OfflineActionDao_Impl implements OfflineActionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<OfflineAction> __insertionAdapterOfOfflineAction;

  private final EntityDeletionOrUpdateAdapter<OfflineAction> __deletionAdapterOfOfflineAction;

  public OfflineActionDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfOfflineAction = new EntityInsertionAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an ActionId of 0 into NULL, so SQLite assigns a new id; e.g. a fresh
        // action with ActionId 0 gets a generated id, while ActionId 7 is stored as 7.
        return "INSERT OR ABORT INTO `offline_action` (`ActionId`,`Date`,`ItemId`,`ServerId`,`PositionTicks`,`Type`,`UserId`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        // The bind order follows the column list in the INSERT: 1 is ActionId through 7 is UserId.
        stmt.bindLong(1, value.ActionId);
        // A Date that converts to null is stored as NULL; any other value is stored as the long
        // timestamp.
        final Long _tmp = Converters.dateToTimestamp(value.Date);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindLong(2, _tmp);
        }
        if (value.ItemId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.ItemId);
        }
        if (value.ServerId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ServerId);
        }
        if (value.PositionTicks == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindLong(5, value.PositionTicks);
        }
        // Type is a primitive int, so it is never bound as NULL.
        stmt.bindLong(6, value.Type);
        if (value.UserId == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.UserId);
        }
      }
    };
    this.__deletionAdapterOfOfflineAction = new EntityDeletionOrUpdateAdapter<OfflineAction>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on ActionId alone; the other fields of the passed objects are not used.
        return "DELETE FROM `offline_action` WHERE `ActionId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OfflineAction value) {
        stmt.bindLong(1, value.ActionId);
      }
    };
  }

  @Override
  public void insert(final OfflineAction offlineAction) {
    // Room's check, made before this blocking call, that no suspending transaction is active.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfOfflineAction.insert(offlineAction);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final List<OfflineAction> offlineActionList) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the delete once per element within one transaction, so a failure rolls back the whole
      // batch.
      __deletionAdapterOfOfflineAction.handleMultiple(offlineActionList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<OfflineAction> getAllByServerId(final String serverId) {
    final String _sql = "SELECT * FROM offline_action WHERE ServerId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null serverId binds NULL, and ServerId = NULL matches no rows in SQL, so the result is
    // then an empty list.
    if (serverId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, serverId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name, so the mapping holds whatever the column
      // order in the table.
      final int _cursorIndexOfActionId = CursorUtil.getColumnIndexOrThrow(_cursor, "ActionId");
      final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "Date");
      final int _cursorIndexOfItemId = CursorUtil.getColumnIndexOrThrow(_cursor, "ItemId");
      final int _cursorIndexOfServerId = CursorUtil.getColumnIndexOrThrow(_cursor, "ServerId");
      final int _cursorIndexOfPositionTicks = CursorUtil.getColumnIndexOrThrow(_cursor, "PositionTicks");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "Type");
      final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "UserId");
      // Sized to the row count so the list does not need to grow.
      final List<OfflineAction> _result = new ArrayList<OfflineAction>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final OfflineAction _item;
        _item = new OfflineAction();
        _item.ActionId = _cursor.getInt(_cursorIndexOfActionId);
        final Long _tmp;
        // A NULL column stays null rather than being read as 0 before conversion.
        if (_cursor.isNull(_cursorIndexOfDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfDate);
        }
        _item.Date = Converters.fromTimestamp(_tmp);
        if (_cursor.isNull(_cursorIndexOfItemId)) {
          _item.ItemId = null;
        } else {
          _item.ItemId = _cursor.getString(_cursorIndexOfItemId);
        }
        if (_cursor.isNull(_cursorIndexOfServerId)) {
          _item.ServerId = null;
        } else {
          _item.ServerId = _cursor.getString(_cursorIndexOfServerId);
        }
        if (_cursor.isNull(_cursorIndexOfPositionTicks)) {
          _item.PositionTicks = null;
        } else {
          _item.PositionTicks = _cursor.getLong(_cursorIndexOfPositionTicks);
        }
        _item.Type = _cursor.getInt(_cursorIndexOfType);
        if (_cursor.isNull(_cursorIndexOfUserId)) {
          _item.UserId = null;
        } else {
          _item.UserId = _cursor.getString(_cursorIndexOfUserId);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on every path, including exceptions during mapping, and closes the cursor before the
      // statement is released back to Room.
      _cursor.close();
      _statement.release();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
