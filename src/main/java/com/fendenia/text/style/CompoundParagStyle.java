/*
 * Groups paragraph styles, at most one per class, so that StyleManager can set each as its own
 * span. Adding a style whose class is already held replaces and returns the older one.
 */
package com.fendenia.text.style;

import android.text.style.ParagraphStyle;

import java.util.HashMap;
import java.util.Iterator;

public class CompoundParagStyle implements ParagraphStyle {

	private HashMap<Class, ParagraphStyle> styles;

	public CompoundParagStyle() {
		styles = new HashMap<Class, ParagraphStyle>();
	}

	public ParagraphStyle addStyle(ParagraphStyle style) {
		return styles.put(style.getClass(), style);
	}

	public Iterator<ParagraphStyle> iterator() {
		return styles.values().iterator();
	}
}
