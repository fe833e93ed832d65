/*
 * Defines the schema of lanroren.db at version 9. onCreate makes both the cache table and the
 * ext-user table. Upgrading from any version below 9 drops and recreates only the cache table,
 * which discards cached rows.
 */
package cn.lanroren.base.cache.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SFDbCacheOpenHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "lanroren.db";

	private static final int DATABASE_VERSION = 9;

	public SFDbCacheOpenHelper(Context context) {
		super(context, DB_NAME, null, DATABASE_VERSION);
	}

	public String createCache() {

		String sql = " CREATE TABLE if not exists " + Constant.TABLE_CACHE + " (";
		// SQLite does not enforce these varchar lengths, so longer values are stored whole.
		sql += "\n CacheId varchar(32) PRIMARY KEY,";
		sql += "\n UpdateKey varchar(50),";
		sql += "\n Data varchar(500),";
		sql += "\n ExpTime varchar(19));";
		sql += "\n";

		return sql;
	}

	public String createExtUser(){
		String sql = " CREATE TABLE if not exists " + Constant.TABLE_EXT_USER + " (";
		sql+="\n UID varchar(15) PRIMARY KEY,";
		sql+="\n NiceName varchar(5),";
		sql+="\n PHOTO varchar(32));";
		sql+="\n" ;
		return sql;
	}

	/**
	 * 删除缓存表的SQL
	 */
	public String dropCache() {

		return " DROP TABLE IF EXISTS " + Constant.TABLE_CACHE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {


		db.execSQL(createCache());
		
		db.execSQL(createExtUser());

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades from version 9 or above change nothing, and the ext-user table is never touched
		// here.
		if (oldVersion < 9) {
			db.execSQL(dropCache());

			db.execSQL(createCache());
		}
	}
}
