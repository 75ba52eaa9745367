/*
 * EditText that rewrites its text after every edit. The digits are turned into English digits,
 * parsed and reformatted with the set java.text.Format, then turned into Persian digits for
 * right-to-left display. getUnformattedText reverses this by parsing the shown text back.
 */
package com.fendenia.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.fendenia.util.TextUtils;

import java.text.Format;

public class FormatEditText extends EditText {
	FormatTextWatcher textWatcher;
	
	public FormatEditText(Context context) {
		this(context, null);
	}
	public FormatEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		textWatcher = new FormatTextWatcher();
		addTextChangedListener(textWatcher);
	}
	
	public String getUnformattedText() {
		String rawText = TextUtils.reshapeToEnglish(super.getText().toString());
		if (textWatcher != null)
			try {
				// If parsing fails, the English-digit text is returned unchanged.
				rawText = textWatcher.format.parseObject(rawText).toString();
			} catch (Exception e) {}
		return rawText;
	}
	
	public void setFormat(java.text.Format format) {
		textWatcher.setFormat(format);
	}
	
	public class FormatTextWatcher implements TextWatcher {
		private Format format;
		private boolean formatting;
		private FormatTextWatcher() {}
		public void setFormat(Format format) {
			this.format = format;
		}
		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
		@Override public void afterTextChanged(Editable s) {
			// setText below triggers this watcher again
			if (formatting)
				return;
			formatting = true;
			int originalLen = FormatEditText.super.getText().length();
			int cursorPos = Selection.getSelectionEnd(s);
			String output = TextUtils.reshapeToEnglish(s.toString());
			try {
				output = format.format(textWatcher.format.parseObject(output));
			} catch (Exception e) {
				try {
					// Text the format cannot parse is passed to it directly.
					output = format.format(output);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			output = TextUtils.reshapeToPersianDigit(output, TextUtils.BIDI_RTL);
			setText(output);
			// If formatting changed the length, for example by adding a separator, the cursor
			// moves to the end.
			if (originalLen != output.length())
				cursorPos = output.length();
			// getSelectionEnd gives -1 when there is no selection, and a cursor at 0 needs no
			// move.
			if (cursorPos > 0)
				FormatEditText.this.setSelection(cursorPos);
			formatting = false;
		}
	}
}
