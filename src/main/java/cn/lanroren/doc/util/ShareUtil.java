/*
 * Thin wrapper around one private SharedPreferences file chosen by name. Instances opened with the
 * same name read and write the same values. Reading a key stored under a different type throws
 * ClassCastException.
 */
package cn.lanroren.doc.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置(SharedPreferences)读写
 */
public class ShareUtil {

    private final SharedPreferences preferences;

    public ShareUtil(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getStringValue(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public int getIntValue(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLongValue(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void setStringValue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public boolean hasValue(String key) {
        return preferences.contains(key);
    }

    public void clearShareAtKey(String key) {
        preferences.edit().remove(key).apply();
    }
}
