/*
 * Rounds half away from zero; valueOf goes through the double's decimal text, so round(2.675, 2)
 * gives 2.68.
 */
package cn.lanroren.base.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值工具类
 */
public class SFMathUtil {

	/**
	 * 四舍五入保留 scale 位小数
	 */
	public static BigDecimal round(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
	}
}
