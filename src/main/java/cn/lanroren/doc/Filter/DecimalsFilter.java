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

    public DecimalsFilter(int num) {
        this.decimals = num;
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
                    return null;
                }
            } else {
                // 没有小数点的情况下，只能输入小数点和数字
                if (!matcher.matches() && !source.equals(".")) {
                    return null;
                }
            }
            // 判断小数点后只能输入指定位数
            if (text.contains(".")) {
                // dend counts from the dot. For example, with decimals 2 and dest "3.14", typing
                // at 4 gives 4-1=3 > 2, so it is rejected.
                if (dend - text.indexOf(".") > decimals) {
                    return (dest.subSequence(dstart, dend));
                }
            }
        }
        return null;
    }

}
