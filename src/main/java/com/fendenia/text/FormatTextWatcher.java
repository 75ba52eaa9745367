/*
 * Rewrites an edited text as a grouped number on every change, passes it through
 * TextUtils.reshapeToPersianDigit and moves the cursor to the end.
 */
package com.fendenia.text;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;

import com.fendenia.util.TextUtils;

import java.text.DecimalFormat;
import java.text.Format;

public class FormatTextWatcher implements TextWatcher {

	private Format format;
	private boolean formatting;

	private FormatTextWatcher() {}

	public static FormatTextWatcher getCurrencyFormattingTextWatcher() {
		FormatTextWatcher watcher = new FormatTextWatcher();
		watcher.format = new DecimalFormat("#,###");
		return watcher;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Replacing the text below fires this callback again; the flag makes that nested call
		// return at once instead of looping.
		if (formatting) {
			return;
		}
		formatting = true;
		Selection.getSelectionEnd(s);
		String output = s.toString();
		try {
			// Example: "1234567" parses to 1234567 and formats as "1,234,567" when the grouping
			// separator is a comma. Text that does not parse stays a String, format then throws,
			// and the original text is kept.
			output = format.format(parseFormattedText(output));

		} catch (Exception e) {
			e.printStackTrace();
		}
		output = TextUtils.reshapeToPersianDigit(output, TextUtils.BIDI_RTL);
		s.replace(0, s.length(), output, 0, output.length());
		Selection.setSelection(s, s.length());
		formatting = false;
	}

	public Object parseFormattedText(String formatted) {
		Object parsed = formatted;
		try {
			parsed = format.parseObject(formatted);

		} catch (Exception e) {
		}
		return parsed;
	}
}
