/*
 * Limits a numeric field to values below maxValue by checking each edit before it is applied. An
 * all-digit insertion is parsed into the field's resulting text and kept only while that value
 * stays below the maximum. Deletions and any other insertions pass unchanged.
 */
package cn.lanroren.doc.Filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 输入数值范围输入限定
 */
public class RangeFilter implements InputFilter{
    private Pattern pattern;
    private int     maxValue = 10000;

    public RangeFilter(int maxValue) {
        this.maxValue = maxValue;
        pattern = Pattern.compile("[0-9]*");
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String text = dest.toString();
        // 验证输入数值的规范性
        if (!TextUtils.isEmpty(source)) {
            Matcher matcher = pattern.matcher(source);
            if (matcher.matches()) {
                // The value checked is the text as it would be, with the digits in place of the
                // selection.
                double value = Double.parseDouble(text.substring(0, dstart) + source.subSequence(start, end) + text.substring(dend));
                // With maxValue 10000 and "999" shown, typing 9 gives 9999 and is kept; another 9
                // gives 99999 and is rejected.
                if(value<maxValue){
                    return null;
                }else{
                    return (dest.subSequence(dstart, dend));
                }
            }
        }

        return null;
    }
}
