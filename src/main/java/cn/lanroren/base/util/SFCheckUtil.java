/*
 * Regex format checks; each returns false for null.
 */
package cn.lanroren.base.util;

import java.util.regex.Pattern;

/**
 * 格式校验工具类
 */
public class SFCheckUtil {

	/**
	 * 手机号:1开头的11位数字,第二位3-9
	 */
	public static boolean CheckMobile(String mobile) {
		return mobile != null && Pattern.matches("^1[3-9]\\d{9}$", mobile);
	}

	/**
	 * 整数(只含数字)
	 */
	public static boolean isNumberic(String str) {
		return str != null && Pattern.matches("^[0-9]+$", str);
	}

	/**
	 * 小数(如 12.5)
	 */
	public static boolean isNumberDecimal(String str) {
		// Needs digits on both sides of one dot: "12.5" passes, while "12", ".5" and "-1.5" fail.
		return str != null && Pattern.matches("^[0-9]+\\.[0-9]+$", str);
	}
}
