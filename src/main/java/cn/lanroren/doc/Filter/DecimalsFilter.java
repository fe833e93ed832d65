package cn.lanroren.doc.Filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入数值规范化:保留指定小数位数
 */
public class DecimalsFilter implements InputFilter{

    private Pattern pattern;
    private int             decimals = 2;  // 默认2位小数

    public DecimalsFilter(int decimals) {
        this.decimals = decimals;
        pattern = Pattern.compile("[0-9]*");
    }

    /**
     * Returning null keeps the typed text; returning the replaced span of dest rejects it. An
     * empty source (a deletion) is always kept.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String text = dest.toString();
        // 验证输入数值的规范性:保留指定位数小数
        if (!TextUtils.isEmpty(source)) {
            Matcher matcher = pattern.matcher(source);
            // 已经存在小数点的情况下，只能输入数字
            if (text.contains(".")) {
                if (!matcher.matches()) {
                    return (dest.subSequence(dstart, dend));
                }
            } else {
                // 没有小数点的情况下，只能输入小数点和数字
                if (!matcher.matches() && !source.equals(".")) {
                    return (dest.subSequence(dstart, dend));
                }
            }
            // 判断小数点后只能输入指定位数
            String result = text.substring(0, dstart) + source.subSequence(start, end) + text.substring(dend);
            if (result.contains(".")) {
                // Counts the decimals of the text as it would be. For example, with decimals 2,
                // typing 5 anywhere after the dot of "3.14" gives 3 places, so it is rejected.
                if (result.length() - result.indexOf(".") - 1 > decimals) {
                    return (dest.subSequence(dstart, dend));
                }
            }
        }
        return null;
    }

}
