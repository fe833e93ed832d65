/*
 * Hashes the UTF-8 bytes of a string and renders the digest as hex. MD5 gives 32 characters; SHA-1
 * gives 20 pairs joined by 19 dashes, 59 characters in all.
 */
package cn.lanroren.base.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要工具类(UTF-8 文本)
 */
public class SFEncryptionUtil {

	/**
	 * MD5,32位小写十六进制
	 */
	public static String MD5(String str) {
		return toHex(digest("MD5", str), "");
	}

	/**
	 * SHA-1,大写十六进制,字节之间用 "-" 分隔(如 "A9-4A-8F-...")
	 */
	public static String SHA(String str) {
		return toHex(digest("SHA-1", str), "-").toUpperCase();
	}

	private static byte[] digest(String algorithm, String str) {
		try {
			return MessageDigest.getInstance(algorithm).digest(str.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5 and SHA-1, so this is rethrown unchecked rather
			// than declared.
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			// The mask yields 0 to 255; for example, byte -1 becomes 255 and is written "ff".
			sb.append(String.format("%02x", bytes[i] & 0xff));
		}
		return sb.toString();
	}
}
