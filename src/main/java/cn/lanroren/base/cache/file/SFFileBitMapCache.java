/*
 * Disk cache for bitmaps: each key is one file in a directory under the app's cache dir, with one
 * shared instance per directory name. addCache compresses the bitmap into the key's file and then
 * trims the directory; getCache decodes the file back. Both methods are synchronized on the
 * instance, so a trim never overlaps a read or write on it.
 */
package cn.lanroren.base.cache.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * 图片文件缓存:每个 key 一个文件,存在 SFFileUtil.getDiskCacheDir(context, format) 下;
 * 目录总大小超过 Constant.DISKCacheSize 时删除最早的文件
 */
public class SFFileBitMapCache {
	/**
	 * Keyed by format only, so a later getInstance with another Context reuses the directory
	 * chosen the first time.
	 */
	private static HashMap<String, SFFileBitMapCache> instances = new HashMap<String, SFFileBitMapCache>();
	private File dir;

	private SFFileBitMapCache(Context context, String format) {
		dir = SFFileUtil.getDiskCacheDir(context, format);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static synchronized SFFileBitMapCache getInstance(Context context, String format) {
		SFFileBitMapCache cache = instances.get(format);
		if (cache == null) {
			cache = new SFFileBitMapCache(context, format);
			instances.put(format, cache);
		}
		return cache;
	}

	/**
	 * @param key    文件名
	 * @param remark 文件类型(如 ".jpg"、"png"),png 按 PNG 保存,其余按 JPEG
	 */
	public synchronized void addCache(String key, String remark, Bitmap bitmap) {
		Bitmap.CompressFormat format = remark != null && remark.toLowerCase().contains("png")
				? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, key));
			bitmap.compress(format, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				out.close();
			} catch (Exception e) {
			}
		}
		// Trimming after every write keeps the directory near its limit; the file just written is
		// the newest, so it is deleted last.
		trim();
	}

	/**
	 * 没有缓存文件或无法解码时返回 null
	 */
	public synchronized Bitmap getCache(String key) {
		File file = new File(dir, key);
		if (!file.exists()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	// 超出大小限制时从最早的文件开始删除
	private void trim() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		// Sorted oldest modification time first, so eviction starts with the files written longest
		// ago.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File f1, File f2) {
				return Long.compare(f1.lastModified(), f2.lastModified());
			}
		});
		// total is in bytes. For example, with files of 400, 300 and 200 bytes (oldest first) and
		// a limit of 600, deleting the 400-byte file leaves 500 and the loop stops.
		for (int i = 0; i < files.length && total > Constant.DISKCacheSize; i++) {
			total -= files[i].length();
			files[i].delete();
		}
	}
}
