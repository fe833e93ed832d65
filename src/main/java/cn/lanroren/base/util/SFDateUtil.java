/*
 * Date helpers built on SimpleDateFormat in the default locale and time zone. A new formatter is
 * made on every call, so no formatter is shared between threads. Parse failures become null, and
 * each caller maps that to a fixed answer.
 */
package cn.lanroren.base.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具类
 */
public class SFDateUtil {

	public static String getStringByFormat(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 按格式解析日期,失败返回 null
	 */
	public static Date getDateByFormat(String str, String format) {
		try {
			return new SimpleDateFormat(format).parse(str);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 按 format 的精度比较:当前时间已在 date 之后(已过期)返回 true;
	 * 例如 format 为 "yyyy-MM-dd" 时,date 当天仍算未过期。无法解析的 date 视为已过期
	 */
	public static boolean isAfter(String date, String format) {
		Date d = getDateByFormat(date, format);
		if (d == null) {
			return true;
		}
		// Formatting now and parsing it back drops every field the format lacks, so now and d
		// compare at the same precision.
		Date now = getDateByFormat(getStringByFormat(new Date(), format), format);
		return now.after(d);
	}

	/**
	 * 由出生日期(yyyy-MM-dd)计算周岁,无法解析返回 0
	 */
	public static int getAge(String birthDate) {
		Date birth = getDateByFormat(birthDate, "yyyy-MM-dd");
		if (birth == null) {
			return 0;
		}
		Calendar now = Calendar.getInstance();
		Calendar born = Calendar.getInstance();
		born.setTime(birth);
		int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
		// Takes off one year while this year's birthday is still ahead, for example when born in
		// March and it is now February.
		if (now.get(Calendar.MONTH) < born.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == born.get(Calendar.MONTH)
				&& now.get(Calendar.DAY_OF_MONTH) < born.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age < 0 ? 0 : age;
	}

	/**
	 * 比较两个时间(yyyy-MM-dd HH:mm:ss、yyyy-MM-dd HH:mm 或 yyyy-MM-dd):
	 * date2 晚于 date1 返回 1,早于返回 -1,相同或无法解析返回 0
	 */
	public static int dateCompare(String date1, String date2) {
		Date d1 = parseTime(date1);
		Date d2 = parseTime(date2);
		if (d1 == null || d2 == null) {
			return 0;
		}
		return Integer.signum(d2.compareTo(d1));
	}

	private static Date parseTime(String str) {
		// Longest format first: parse(String) ignores trailing text, so trying the date-only
		// format first would read a full timestamp as just its day.
		String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String format : formats) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(format);
				// Non-lenient parsing rejects out-of-range fields such as month 13 instead of
				// rolling them over.
				sdf.setLenient(false);
				return sdf.parse(str);
			} catch (ParseException e) {
			} catch (NullPointerException e) {
				return null;
			}
		}
		return null;
	}
}
