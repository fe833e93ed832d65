/*
 * TextWatcher that cleans an EditText as the user types. After each change it strips every match
 * of filterRegex, trims the result, and writes it back with the cursor at the end when it differs.
 * A result of exactly "0" empties the field, and an empty regex skips stripping.
 */
package cn.lanroren.control;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SFTextWatcher	 implements TextWatcher {

	private EditText editText;
	private String filterRegex;
	/**
	 * 构造函数
	 * @param editText
	 * @param filterRegex 要过滤掉的字符的正则表达式
	 */
	public SFTextWatcher(EditText editText,String filterRegex){
		this.editText = editText;
		this.filterRegex = filterRegex;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		String filtered;
		

		// Reads the field rather than s; setText below re-enters this method, and the recursion
		// ends once a pass changes nothing.
		String text = editText.getText().toString();
		if(TextUtils.isEmpty(this.filterRegex))
			filtered = text;
		else
			filtered = stringFilter(text);
		
		// A lone zero, typed or left after filtering and trimming, never stays in the field.
		if(filtered.equals("0")){
			editText.setText("");
			return;
		}

		if (!text.equals(filtered)) {
			editText.setText(filtered);
			editText.setSelection(filtered.length());
		}
	}

	/**
	 * Compiles the pattern on every call, and an invalid regex throws PatternSyntaxException from
	 * here, so from onTextChanged too.
	 */
	public String stringFilter(String str) throws PatternSyntaxException {
		Pattern p = Pattern.compile(filterRegex);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();

	}

}
