/*
 * Bundles several character styles into one span, and each of them updates the paint when text is
 * drawn.
 */
package com.fendenia.text.style;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import java.util.HashMap;

public class CompoundCharacterStyle extends CharacterStyle {

	HashMap<Class, CharacterStyle> styles;

	public CompoundCharacterStyle() {
		styles = new HashMap<Class, CharacterStyle>();
	}

	/**
	 * Keyed by class, so a second style of the same class replaces the first and returns it.
	 */
	public CharacterStyle addStyle(CharacterStyle style) {
		return styles.put(style.getClass(), style);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		for (CharacterStyle style : styles.values()) {
			style.updateDrawState(tp);
		}
	}
}
