/*
 * Gives a file to another app as a Uri: a FileProvider content Uri on Android 7.0 and later, and a
 * plain file Uri before that. It can also fill an intent's data, type and permission flags in one
 * call.
 */
package cn.lanroren.base.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 安卓7.0版本适配FileProvider
 */
public class FileProviderAPI24 {

    /**
     * The authority is the caller's prefix plus ".fileProviderAPI24". For example, the prefix
     * "pkg" gives "pkg.fileProviderAPI24", and a provider with that authority must be declared in
     * the manifest.
     */
    private static Uri getProviderUri(Context context, File file,String authority){
        //安卓7.0版本适配FileProvider
        return FileProvider.getUriForFile(context, authority + ".fileProviderAPI24", file);
    }

    public static Uri getUriForFile(Context context, File file, String authority) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //安卓7.0版本适配FileProvider
            return getProviderUri(context, file, authority);
        } else {
            return Uri.fromFile(file);
        }
    }

    public static void setIntentDataAndType(Context context, Intent intent, String type, File file, String authority, boolean writeAble) {
        // setFlags replaces any flags the caller set earlier, so callers must add other flags
        // after this call.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setDataAndType(getUriForFile(context, file,authority), type);
            // The read grant lets the receiving app open the content Uri. Older versions need no
            // grant because they use a plain file Uri.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (writeAble) {
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        } else {
            intent.setDataAndType(Uri.fromFile(file), type);
        }
    }

}
