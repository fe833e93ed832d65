/*
 * Checks and requests runtime permissions by request code, for an activity or a fragment. The code
 * picks the permissions to check: 4 is camera, 8 is storage read/write, and 9 is installing
 * unknown apps, which is granted through a settings page. Callers use the request methods first.
 * On false they handle the permission result in their callback, passing it to
 * requestPermissionsResult. The settings page reports back through onActivityResult.
 */
package cn.lanroren.doc.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * 运行时权限：4 相机，8 存储卡读写，9 安装未知应用
 */
public class PermissionsUtil {

    private static final int CODE_CAMERA = 4;
    private static final int CODE_STORAGE = 8;
    private static final int CODE_INSTALL = 9;

    //请求码对应的权限(Android 13起存储卡读写不再需要申请)
    private static String[] permissionsOf(int code) {
        if (code == CODE_CAMERA) {
            return new String[]{Manifest.permission.CAMERA};
        } else if (code == CODE_STORAGE && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        // An empty array covers the install code, unknown codes and storage on newer systems.
        // isGranted then loops over nothing and returns true, so no request is sent.
        return new String[0];
    }

    private static boolean isGranted(Activity activity, int code) {
        if (code == CODE_INSTALL) {
            // Before Android O there is no per-app install switch, so it counts as granted.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
        }
        for (String permission : permissionsOf(code)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private static Intent installSettings(Activity activity) {
        // Opens the unknown-sources settings page for this package. The user's choice is not
        // returned directly, so the caller checks again when the activity result arrives with this
        // request code.
        return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
    }

    /**
     * 界面申请权限：已有返回true；否则发出申请(结果回到界面)并返回false
     */
    public static boolean requestActivityPermission(Activity activity, int code) {
        if (isGranted(activity, code)) {
            return true;
        }
        if (code == CODE_INSTALL) {
            activity.startActivityForResult(installSettings(activity), code);
        } else {
            // The request code equals the permission code, so the callback can tell which group
            // was asked for.
            ActivityCompat.requestPermissions(activity, permissionsOf(code), code);
        }
        return false;
    }

    /**
     * 碎片申请权限：已有返回true；否则发出申请(结果回到碎片的onRequestPermissionsResult/onActivityResult)并返回false
     */
    public static boolean requestFragmentPermission(Activity activity, Fragment fragment, int code) {
        if (isGranted(activity, code)) {
            return true;
        }
        if (code == CODE_INSTALL) {
            fragment.startActivityForResult(installSettings(activity), code);
        } else {
            // Requesting through the fragment routes the callback to the fragment instead of its
            // activity.
            fragment.requestPermissions(permissionsOf(code), code);
        }
        return false;
    }

    /**
     * 权限申请结果：全部允许返回true；否则提示(提示语非空时)并返回false
     */
    public static boolean requestPermissionsResult(Activity activity, int code, String[] permissions, int[] results, String deniedMessage) {
        // An empty result array, which happens when the request is interrupted, counts as denied.
        // Otherwise a single denial makes the whole request denied.
        boolean granted = results.length > 0;
        for (int result : results) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (!granted && !TextUtils.isEmpty(deniedMessage)) {
            Toast.makeText(activity, deniedMessage, Toast.LENGTH_SHORT).show();
        }
        return granted;
    }
}
