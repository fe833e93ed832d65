/*
 * String helpers: a guess at the JSON kind from the first non-blank character, and splitting a
 * query string into a Hashtable.
 */
package cn.lanroren.base.util;

import java.util.Hashtable;

/**
 * 字符串工具类
 */
public class SFStringUtil {

	public enum JSON_TYPE {
		// JSON 对象
		JSON_TYPE_OBJECT,
		// JSON 数组
		JSON_TYPE_ARRAY,
		// 其他文本
		JSON_TYPE_ERROR
	}

	/**
	 * 按首个字符判断 JSON 类型:"{" 对象,"[" 数组,其余为 JSON_TYPE_ERROR
	 */
	public static JSON_TYPE getJSONType(String str) {
		// Nothing is parsed, so "{oops" counts as an object; null counts as an error.
		String s = str == null ? "" : str.trim();
		if (s.startsWith("{")) {
			return JSON_TYPE.JSON_TYPE_OBJECT;
		} else if (s.startsWith("[")) {
			return JSON_TYPE.JSON_TYPE_ARRAY;
		}
		return JSON_TYPE.JSON_TYPE_ERROR;
	}

	/**
	 * 解析 "a=1&b=2" 形式的参数串(不做 URL 解码);没有 "=" 的项值为 ""
	 */
	public static Hashtable<String, String> parseQueryString(String query) {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (query == null) {
			return table;
		}
		for (String item : query.split("&")) {
			if (item.length() == 0) {
				continue;
			}
			int split = item.indexOf('=');
			if (split < 0) {
				table.put(item, "");
			} else {
				// Splits at the first '=': "c=x=y" stores c as "x=y". A repeated key keeps its
				// last value.
				table.put(item.substring(0, split), item.substring(split + 1));
			}
		}
		return table;
	}
}
