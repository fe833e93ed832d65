/*
 * Process-wide in-memory bitmap cache: one lazily created instance wraps an LruCache whose size is
 * counted in bitmap bytes, so Constant.MemoCacheSize acts as a byte budget.
 */
package cn.lanroren.base.cache.memory;

import android.graphics.Bitmap;
import android.util.LruCache;

import cn.lanroren.base.util.Constant;

/**
 * 图片内存缓存(单例),按字节数限制大小,超出时淘汰最久未用的图片
 */
public class SFBitMapCache {
	private static SFBitMapCache instance;
	private LruCache<String, Bitmap> cache;

	private SFBitMapCache() {
		cache = new LruCache<String, Bitmap>(Constant.MemoCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// For example, a 100x100 ARGB_8888 bitmap weighs 40000 against the budget.
				return value.getByteCount();
			}
		};
	}

	public static synchronized SFBitMapCache getInstance() {
		if (instance == null) {
			instance = new SFBitMapCache();
		}
		return instance;
	}

	public void addCache(String key, Bitmap bitmap) {
		// LruCache rejects null keys and values, hence this guard.
		if (key != null && bitmap != null) {
			cache.put(key, bitmap);
		}
	}

	/**
	 * 没有缓存时返回 null
	 */
	public Bitmap getCache(String key) {
		return key == null ? null : cache.get(key);
	}
}
