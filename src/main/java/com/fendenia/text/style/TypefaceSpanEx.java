package com.fendenia.text.style;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Swaps only the typeface, faking any bold or italic the previous typeface had that the new one
 * lacks.
 */
public class TypefaceSpanEx extends MetricAffectingSpan implements ParcelableSpan {

	private final TTFFont font;

	public TypefaceSpanEx(TTFFont font) {
		this.font = font;
	}

	/**
	 * The parcel holds only the font.
	 */
	public TypefaceSpanEx(Parcel src) {
		font = src.readParcelable(null);
	}

	@Override
	public int getSpanTypeId() {
		// Its own id, past the framework's (1 to 30), which writes no span of such an id into a
		// parcel rather than read it back as one of its own.
		return 100;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(font, 0);
	}

	public TTFFont getFont() {
		return font;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		applyFont(ds, font);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		applyFont(paint, font);
	}

	/**
	 * font must not be null, since its typeface is read without a check.
	 */
	private static void applyFont(Paint paint, TTFFont font) {
		Typeface old = paint.getTypeface();
		int oldStyle = old == null ? 0 : old.getStyle();
		final Typeface tf = font.getTypeface();
		// An old BOLD (1) and a new NORMAL (0) give 1 & ~0 = 1, so fake bold is turned on.
		int fakeStyle = oldStyle & ~tf.getStyle();

		if ((fakeStyle & Typeface.BOLD) != 0) {
			paint.setFakeBoldText(true);
		}

		if ((fakeStyle & Typeface.ITALIC) != 0) {
			paint.setTextSkewX(-0.25f);
		}

		paint.setTypeface(tf);
	}

	@Override
	public int getSpanTypeIdInternal() {
		return getSpanTypeId();
	}

	@Override
	public void writeToParcelInternal(Parcel dest, int flags) {
		writeToParcel(dest, flags);
	}
}
