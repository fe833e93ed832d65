/*
 * Keeps one process-wide instance that holds a single SQLiteDatabase field over the tables that
 * SFDbCacheOpenHelper defines. The cache methods need open to be called first and leave closing to
 * the caller, as SFStringCache does. getExt_User and addExt_User open and close the handle
 * themselves. Because the handle is one shared field, calling them while a caller holds the handle
 * open replaces it and then closes it.
 */
package cn.lanroren.base.cache.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class SFDbCacheHelper {
	private static SFDbCacheHelper dbHelper = null;
	private Context context = null;
	private SQLiteDatabase database = null;
	private SFDbCacheOpenHelper dbOpenHelper;

	private SFDbCacheHelper(Context context) {
		this.context = context;
    }

	/**
	 * The first call's context is kept; contexts passed on later calls are ignored.
	 */
	public static SFDbCacheHelper getInstance(Context context) {
        if (dbHelper == null) {
        	dbHelper = new SFDbCacheHelper(context);
        }
        return dbHelper;
    }

	public boolean addCache(String id, String updateKey, String data, String expTime) {
		ContentValues values = new ContentValues();
		values.put("CacheId", id);
		values.put("UpdateKey", updateKey);
		values.put("Data", data);
		values.put("ExpTime", expTime);

		long _id = -1;
		try {
			_id = database.insert(Constant.TABLE_CACHE, null, values);
		} catch (Exception e) {
			_id = -1;
		}
		// insert returns -1 when the row is not stored, for example on a duplicate CacheId primary
		// key, and exceptions are mapped to -1 too.
		return _id == -1 ? false : true;
	}

	public boolean deleteCacheById(String id) {
		String where = "CacheId=?";
		String[] whereAttr = new String[] { id };

		try {
			this.database.delete(Constant.TABLE_CACHE, where, whereAttr);
			// True even when no row matched, since the count of deleted rows is discarded.
			return true;
		} catch (Exception ex) {
			return false;
		}
    }

	public boolean deleteCacheByKey(String key) {
		String where = "UpdateKey=?";
		String[] whereAttr = new String[] { key };

		try {
			this.database.delete(Constant.TABLE_CACHE, where, whereAttr);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	public Cursor getCache(String id) {
		String whereStr = "CacheId=?";
		try {
			// Selects every column in table order (CacheId, UpdateKey, Data, ExpTime). The caller
			// must close the cursor, and gets null on an error.
			return this.database.query(Constant.TABLE_CACHE, null, whereStr, new String[] { id }, null, null, null);
		} catch (Exception ex) {
			return null;
		}

	}

	public SFDbCacheHelper open(boolean isWriter) throws SQLException {
		// A new open helper is made on every call; getting the database creates or upgrades the
		// schema when needed.
		dbOpenHelper = new SFDbCacheOpenHelper(context);
		database = isWriter ? dbOpenHelper.getWritableDatabase() : dbOpenHelper.getReadableDatabase();
		return this;
	}

	public void close() {
		this.database.close();
	}

	public HashMap<String, String> getExt_User(Context context, String sUID) {
		HashMap<String, String> map = new HashMap<String, String>();

		String whereStr = "UID=?";
		try {
			open(false);
			Cursor cursor = this.database.query(Constant.TABLE_EXT_USER, null, whereStr, new String[] { sUID }, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first matching row is read; indices 0 to 2 follow the UID, NiceName,
				// PHOTO column order.
				cursor.moveToPosition(0);

				map.put("UID", cursor.getString(0));
				map.put("NiceName", cursor.getString(1));
				map.put("PHOTO", cursor.getString(2));
				cursor.close();

				return map;
			} else {
				if (cursor != null) {
					cursor.close();
				}
				// Null means no row matched. After an exception, the empty map built above is
				// returned instead, which addExt_User treats as an existing user.
				return null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs after the return value is chosen, so the handle is closed on every path.
			close();
		}

		return map;

	}

	public void addExt_User(Context context, String UID, String NiceName, String photo) {

		HashMap<String, String> map = getExt_User(context, UID);
		// An existing UID keeps its stored name and photo.
		if (map != null)
			return;
		else {
			ContentValues values = new ContentValues();
			values.put("UID", UID);
			values.put("NiceName", NiceName);
			values.put("PHOTO", photo);
			try {
				open(true);

				this.database.insert(Constant.TABLE_EXT_USER, null, values);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				close();
			}

		}
	}

}
