/*
 * A text span that sets a font from a TTFFont, a text size, and text and link colours, and that
 * can be written to and rebuilt from a Parcel. updateDrawState applies the measuring changes first
 * and then the colours, so layout and drawing agree on font and size.
 */
package com.fendenia.text.style;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class TextAppearanceSpanEx extends MetricAffectingSpan implements ParcelableSpan {

	private final TTFFont font;
	private final int size;
	private final ColorStateList textColor;
	private final ColorStateList linkTextColor;

	public TextAppearanceSpanEx(TTFFont font, int size, ColorStateList textColor, ColorStateList linkTextColor) {
		this.font = font;
		this.size = size;
		this.textColor = textColor;
		this.linkTextColor = linkTextColor;
	}

	public TextAppearanceSpanEx(Parcel src) {
		font = src.readParcelable(null);
		size = src.readInt();
		// A 1 or 0 flag comes before each colour, so a null colour comes back as null. This read
		// order must match writeToParcel.
		if (src.readInt() != 0) {
			textColor = ColorStateList.CREATOR.createFromParcel(src);

		} else {
			textColor = null;
		}
		if (src.readInt() != 0) {
			linkTextColor = ColorStateList.CREATOR.createFromParcel(src);

		} else {
			linkTextColor = null;
		}
	}

	@Override
	public int getSpanTypeId() {
		// Its own id, past the framework's (1 to 30), which writes no span of such an id into a
		// parcel rather than read it back as one of its own.
		return 101;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeParcelable(font, 0);
		dest.writeInt(size);
		if (textColor != null) {
			dest.writeInt(1);
			textColor.writeToParcel(dest, flags);

		} else {
			dest.writeInt(0);
		}
		if (linkTextColor != null) {
			dest.writeInt(1);
			linkTextColor.writeToParcel(dest, flags);

		} else {
			dest.writeInt(0);
		}
	}

	public TTFFont getFont() {
		return font;
	}

	public ColorStateList getTextColor() {
		return textColor;
	}

	public ColorStateList getLinkTextColor() {
		return linkTextColor;
	}

	public int getTextSize() {
		return size;
	}

	@Override
	public void updateDrawState(TextPaint ds) {

		updateMeasureState(ds);

		if (textColor != null) {
			// The colour for the paint's current drawable state, or 0 when no state in the list
			// matches.
			ds.setColor(textColor.getColorForState(ds.drawableState, 0));
		}

		if (linkTextColor != null) {
			ds.linkColor = linkTextColor.getColorForState(ds.drawableState, 0);
		}
	}

	@Override
	public void updateMeasureState(TextPaint ds) {
		if (font != null) {
			Typeface old = ds.getTypeface();
			int oldStyle = old != null ? old.getStyle() : 0;
			final Typeface tf = font.getTypeface();
			// Style bits the paint asks for that the new typeface lacks are faked. For example, a
			// bold-italic paint (3) with a plain font (0) gives 3, so bold is faked and the text
			// is skewed by -0.25.
			int fakeStyle = oldStyle & ~tf.getStyle();

			if ((fakeStyle & Typeface.BOLD) != 0) {
				ds.setFakeBoldText(true);
			}

			if ((fakeStyle & Typeface.ITALIC) != 0) {
				ds.setTextSkewX(-0.25f);
			}
			ds.setTypeface(tf);
		}
		// Zero or a negative size keeps the paint's current size. A positive value is set in
		// pixels.
		if (size > 0) {
			ds.setTextSize(size);
		}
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
