/*
 * A parcelable reference to a font by path and by source, asset or file. It loads its Typeface on
 * demand through the shared FontManager cache.
 */
package com.fendenia.text.style;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;

import com.fendenia.text.FontManager;

public class TTFFont implements Parcelable {

	private final String path;
	private boolean fromAsset;

	private TTFFont(String path) {
		this.path = path;
	}
	
	public TTFFont(Parcel p) {
		// Reads fields in the order writeToParcel writes them: the path, then the asset flag as 1
		// or 0.
		path = p.readString();
		fromAsset = p.readInt() != 0;
	}
	
	public static final Creator<TTFFont> CREATOR = new Creator<TTFFont>() {
		public TTFFont createFromParcel(Parcel p) { return new TTFFont(p); }
		public TTFFont[] newArray(int size) { return new TTFFont[size]; }
	};

	public static TTFFont createFromAsset(String path) {
		TTFFont font = new TTFFont(path); 
		font.fromAsset = true;
		return font;
	}
	
	/**
	 * fromAsset stays false, so the path is read from the file system.
	 */
	public static TTFFont createFromFile(String path) {
		return new TTFFont(path);
	}
	
	public Typeface getTypeface() {
		return fromAsset 
			? FontManager.getInstance().getFontFromAsset(path) 
			: FontManager.getInstance().getFontFromFile(path);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
		dest.writeInt(fromAsset ? 1 : 0);
	}
}
