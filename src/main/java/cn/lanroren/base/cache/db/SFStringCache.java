/*
 * Static synchronized wrappers that open the shared SFDbCacheHelper, run one cache operation and
 * close it, so calls made through this class do not interleave. addCache replaces any row with the
 * same id by deleting it before inserting. getCache returns the update key, data and expiry as a
 * map, or null when the id is absent.
 */
package cn.lanroren.base.cache.db;

import android.content.Context;
import android.database.Cursor;

import java.util.HashMap;

public class SFStringCache {
	
	public synchronized static void addCache(Context context,
			String id,
			String updateKey,
			String data,
			String expTime)
	{
		SFDbCacheHelper db=SFDbCacheHelper.getInstance(context);
		db.open(true);
		Cursor cursor = db.getCache(id);
		if (cursor != null && cursor.getCount() > 0) {
			db.deleteCacheById(id);
		}
		if (cursor != null) {
			cursor.close();
		}
		db.addCache(id, updateKey, data, expTime);
		db.close();
	}
	
	public synchronized static void deleteCacheByID(Context context,String id){
		SFDbCacheHelper db=SFDbCacheHelper.getInstance(context);
		db.open(true);
		db.deleteCacheById(id);
		db.close();
	}
	
	public synchronized static void deleteCacheByKey(Context context,String key){
		SFDbCacheHelper db=SFDbCacheHelper.getInstance(context);
		db.open(true);
		db.deleteCacheByKey(key);
		db.close();
	}
	
	public synchronized static HashMap<String, String> getCache(Context context,String id){
		HashMap<String, String> map = new HashMap<String, String>();
		try{
			SFDbCacheHelper db=SFDbCacheHelper.getInstance(context);
			db.open(false);
			Cursor cursor=db.getCache(id);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToPosition(0);

				// Index 0 holds CacheId, which is skipped.
				map.put("UpdateKey", cursor.getString(1));
				map.put("Data", cursor.getString(2));
				map.put("ExpTime", cursor.getString(3));
				cursor.close();
			} else {
				if (cursor != null) {
					cursor.close();
				}
				db.close();
				return null;
			}
			db.close();
		}catch(Exception e){
			
		}
		
		
		// After an exception, the map is returned as far as it was filled, possibly empty, and the
		// handle is left open.
		return map;
			
	}
}
