/*
 * Stores, reads and deletes text values as separate files named by key, all inside the directory
 * that SFFileUtil.getDiskCacheDir returns for Constant.FORMAT_TEXT. All three methods resolve that
 * same directory, so a key written by addCache is the one getCache reads and clearCache removes.
 * Failures are not reported: addCache ignores them, and getCache returns "".
 */
package cn.lanroren.base.cache.file;

import android.content.Context;

import cn.lanroren.base.util.Constant;
import cn.lanroren.base.util.SFFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class SFFileTextCache {
    /**
     * 保存Text文件到指定目录
     * @param context context
     * @param value 转换为String类型的内容
     * @param key 名称
     */
    public static void addCache(Context context, String value, String key) {
        File file = SFFileUtil.getDiskCacheDir(context, Constant.FORMAT_TEXT);
        FileOutputStream out = null;
        try {
            // mkdir creates only the last directory level, so this relies on the parent of the
            // cache directory already existing.
            if (!file.exists())
                file.mkdir();
            file = new File(file, key);
            if (!file.exists()) {
                file.createNewFile();
            }
            // Opening without append truncates an existing file, so adding under a key that is
            // already cached replaces the old value rather than extending it.
            out = new FileOutputStream(file);
            // getBytes uses the platform default charset, and getCache decodes with the same
            // default, so values round-trip on the same device.
            out.write(value.getBytes());
        } catch (Exception e) {
            e.getMessage();
        } finally {
            try {
                // When the failure happened before the stream was opened, out is still null; the
                // exception close then throws is caught here.
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取指定目录下文件内容String
     * @param context context
     * @param key 文件名称
     * @return 内容
     */
    public static String getCache(Context context, String key) {
        File file = new File(SFFileUtil.getDiskCacheDir(context, Constant.FORMAT_TEXT), key);
        FileInputStream in = null;
        ByteArrayOutputStream byteos = null;
        try {
            in = new FileInputStream(file);
            byte[] buff = new byte[1024];
            int len = -1;
            byteos = new ByteArrayOutputStream();
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte file takes three reads
            // of 1024, 1024 and 452 bytes.
            while ((len = in.read(buff)) != -1) {
                byteos.write(buff, 0, len);
            }
            return new String(byteos.toByteArray());
        } catch (Exception e) {
            // A missing key raises FileNotFoundException and lands here, so callers get the same
            // "" for an absent entry as for an empty one.
            return "";
        } finally {
            try {
                in.close();
                byteos.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 删除指定目录下的缓存文件
     * @param context context
     * @param key 文件名称
     */
    public static void clearCache(Context context, String key) {
        File file = new File(SFFileUtil.getDiskCacheDir(context, Constant.FORMAT_TEXT), key);
        if (file.exists()) {
            file.delete();
        }
    }
}
