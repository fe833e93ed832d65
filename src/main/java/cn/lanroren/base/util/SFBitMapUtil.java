/*
 * Static bitmap helpers: an extension check, decoding from assets or from a file with power-of-two
 * downsampling, saving under Constant.RootDir, and scaling through a Matrix. Failures to read or
 * decode come back as null; only saving throws.
 */
package cn.lanroren.base.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 图片工具类
 */
public class SFBitMapUtil {

	private static final String[] IMAGE_EXTS = {"jpg", "jpeg", "png", "gif", "bmp", "webp"};

	/**
	 * 按扩展名判断是否为图片文件
	 */
	public static boolean IsImage(String fileName) {
		// With no dot, lastIndexOf gives -1 and the whole name is checked, so "PNG" counts just
		// like "a.PNG". A null name throws.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		for (String e : IMAGE_EXTS) {
			if (e.equals(ext)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 读取 assets 中的图片,失败返回 null
	 */
	public static Bitmap getImageFromAssetsFile(Context context, String fileName) {
		InputStream in = null;
		try {
			in = context.getAssets().open(fileName);
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 解码图片文件,按 2 的幂缩小到不超过 maxPixels 个像素;失败返回 null
	 */
	public static Bitmap GetSafeBitmap(String path, int maxPixels) {
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			if (opts.outWidth <= 0 || opts.outHeight <= 0) {
				return null;
			}
			int sample = 1;
			// The long cast keeps the product from overflowing int. For example, 4000x3000 with
			// maxPixels 1000000 gives 12M at sample 1, 3M at 2 and 750000 at 4, so sample ends at
			// 4.
			while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxPixels) {
				sample *= 2;
			}
			// A fresh Options clears inJustDecodeBounds, so this second pass decodes the pixels.
			opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return BitmapFactory.decodeFile(path, opts);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * 保存图片到 Constant.RootDir + subDir + fileName
	 */
	public static void savaCacheBitmap(String fileName, Bitmap.CompressFormat format, Bitmap bitmap, String subDir)
			throws IOException {
		// This is plain string concatenation, so any separator between RootDir and subDir must
		// already be in one of them.
		File dir = new File(Constant.RootDir + subDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(new File(dir, fileName));
		try {
			bitmap.compress(format, 100, out);
			out.flush();
		} finally {
			out.close();
		}
	}

	/**
	 * 按比例缩放图片
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, float scaleX, float scaleY) {
		Matrix matrix = new Matrix();
		matrix.postScale(scaleX, scaleY);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
