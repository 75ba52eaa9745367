/*
 * Keeps a process-wide registry of named character and paragraph styles and applies them to ranges
 * of a Spannable. A name may hold one style of each kind, and applySpan sets both when both are
 * present. Every span it sets is a new object: character styles are wrapped, and paragraph styles,
 * including each part of a compound one, are copied through a proxy.
 */
package com.fendenia.text.style;

import android.text.Spannable;
import android.text.style.CharacterStyle;
import android.text.style.ParagraphStyle;

import org.apache.commons.lang3.ClassUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Iterator;

public class StyleManager {

	private static StyleManager instance;
	HashMap<String, CharacterStyle> characterStyles;
	HashMap<String, ParagraphStyle> paragStyles;

	private StyleManager() {
		characterStyles = new HashMap<String, CharacterStyle>();
		paragStyles = new HashMap<String, ParagraphStyle>();
	}

	public static synchronized StyleManager getInstance() {
		if (instance == null)
			instance = new StyleManager();
		return instance;
	}

	public CharacterStyle setCharacterStyle(String name, CharacterStyle style) {
		return characterStyles.put(name, style);
	}

	public ParagraphStyle setParagStyle(String name, ParagraphStyle style) {
		return paragStyles.put(name, style);
	}

	public void clear() {
		paragStyles.clear();
		characterStyles.clear();
	}

	public boolean contain(String name) {
		return (getCharacterStyle(name) != null) || (getParagStyle(name) != null);
	}

	public CharacterStyle getCharacterStyle(String name) {
		CharacterStyle style = characterStyles.get(name);
		// Returns a wrapper rather than the stored instance, so the registered object itself never
		// becomes a span through this method.
		return style != null ? CharacterStyle.wrap(style) : null;
	}

	public ParagraphStyle getParagStyle(String name) {
		return paragStyles.get(name);
	}

	public void applySpan(Spannable text, String name, int start, int end, int flags) {
		CharacterStyle ch_style = getCharacterStyle(name);
		if (ch_style != null) {
			text.setSpan(CharacterStyle.wrap(ch_style), start, end, flags);
		}
		ParagraphStyle p_style = getParagStyle(name);
		if (p_style != null) {
			if (p_style instanceof CompoundParagStyle) {
				CompoundParagStyle comp_style = (CompoundParagStyle) p_style;
				Iterator<ParagraphStyle> it = comp_style.iterator();
				while (it.hasNext()) {
					// These parts are shared instances; setting one again would move it from any
					// range it covered before, so each range gets its own copy.
					text.setSpan(copyOf(it.next()), start, end, flags);
				}
			} else {
				text.setSpan(copyOf(p_style), start, end, flags);
			}
		}
	}

	/**
	 * A new span object that does what style does, as CharacterStyle.wrap gives for character styles.
	 */
	private static Object copyOf(final Object style) {
		// The proxy implements every interface of the style's class and its superclasses, and
		// forwards each call to the original, including equals, hashCode and toString. It is not
		// an instance of the style's own class, so only checks against those interfaces see it as
		// that style.
		return Proxy.newProxyInstance(style.getClass().getClassLoader(),
				ClassUtils.getAllInterfaces(style.getClass()).toArray(new Class<?>[0]), new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							return method.invoke(style, args);
						} catch (InvocationTargetException e) {
							// Unwraps the reflection wrapper so callers see the exception the
							// style itself threw.
							throw e.getCause();
						}
					}
				});
	}
}
