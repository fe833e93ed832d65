/*
 * Static device queries through a Context: network state from the active NetworkInfo, version and
 * manifest meta-data from PackageManager, ANDROID_ID, dp conversion and the soft keyboard. Failed
 * lookups return -1, "" or null instead of throwing.
 */
package cn.lanroren.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

/**
 * 手机信息工具类
 */
public class SFMobileUtil {

	/**
	 * 是否有可用的网络连接
	 */
	public static boolean isConn(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前连接类型:0 手机网络,1 Wifi,其他类型按 ConnectivityManager 的值,无连接 -1
	 */
	public static int getConnectedType(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected() ? info.getType() : -1;
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager counts as no network, so isConn gives false and
		// getConnectedType gives -1.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 本应用版本名,取不到返回 ""
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 读取 AndroidManifest.xml 中 application 的 meta-data,没有返回 null
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Bundle.get returns the value in whatever type the manifest stored it; toString turns
			// a numeric value such as 123 into "123".
			if (info.metaData != null && info.metaData.get(key) != null) {
				return info.metaData.get(key).toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getDeiviceModel() {
		return Build.MODEL;
	}

	/**
	 * 设备标识(ANDROID_ID),取不到返回 ""
	 */
	public static String getDeviceId(Context context) {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	public static float dip2px(Context context, float dpValue) {
		// The added 0.5 makes a later int cast round to nearest. For example, 7 dp at density 1.5
		// is 10.5 raw, returned as 11.0, and 11 after a cast.
		return dpValue * context.getResources().getDisplayMetrics().density + 0.5f;
	}

	/**
	 * 弹出软键盘
	 */
	public static void openKeyboard(Context context) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// toggleSoftInput flips the keyboard state, so a keyboard that is already showing gets
			// hidden.
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}
}
