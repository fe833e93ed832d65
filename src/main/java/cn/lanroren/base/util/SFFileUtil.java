/*
 * File helpers: an existence check, directory and file creation, choice of a cache directory, and
 * turning a picked image Uri into a path. The create helpers return the File whether or not it was
 * created.
 */
package cn.lanroren.base.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;

/**
 * 文件工具类
 */
public class SFFileUtil {

	public static boolean isFileExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 创建目录(含上级目录)
	 */
	public static File creatDir(String path) {
		File dir = new File(path);
		dir.mkdirs();
		return dir;
	}

	/**
	 * 创建文件,所在目录须已存在
	 */
	public static File creatFile(String path) throws IOException {
		File file = new File(path);
		// An existing file is kept as it is and still returned; a missing parent directory makes
		// this throw IOException.
		file.createNewFile();
		return file;
	}

	/**
	 * 缓存目录:有外部存储时用外部缓存目录,否则用内部缓存目录,下接 uniqueName
	 */
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File cacheDir = null;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			cacheDir = context.getExternalCacheDir();
		}
		// Also covers mounted storage whose external cache dir is unavailable. The returned
		// directory is not created here.
		if (cacheDir == null) {
			cacheDir = context.getCacheDir();
		}
		return new File(cacheDir, uniqueName);
	}

	/**
	 * 选取的图片 Uri 转为文件路径:file: 直接取路径,content: 查询媒体库的 DATA 列;取不到返回 null
	 */
	public static String getPhotoPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = null;
		try {
			// For content: Uris, the media DATA column holds the path. A query that throws is
			// logged and yields null.
			cursor = context.getContentResolver().query(uri,
					new String[]{MediaStore.Images.Media.DATA}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}
}
