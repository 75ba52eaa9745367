/*
 * Presents an Android asset or raw resource as a zip4j BaseInputStream that tracks its byte
 * position, so a forward-only resource stream can still be seeked. The factories set the source
 * and call open, read advances the position, and seek either skips ahead or reopens from the
 * start.
 */
package com.fendenia.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import net.lingala.zip4j.io.BaseInputStream;

public class AndroidBaseInputStream extends BaseInputStream
{
	InputStream stream;
	Context context;
	String assetName;
	int rawId;
	long position;

	private AndroidBaseInputStream() {
		
	}

	
	public int available() throws IOException {
		return stream != null ? stream.available() : 0;
	}

	public void close() throws IOException {
		if (stream != null)
			stream.close();
		// Nulling the stream makes available report 0 after close.
		stream = null;
	}
	
	public static BaseInputStream createFromAsset(Context context, String assetFile) throws IOException {
		AndroidBaseInputStream data = new AndroidBaseInputStream();
		data.context = context;
		data.assetName = assetFile;
		data.open();
		return data;
	}

	public static BaseInputStream createFromRaw(Context context, int rawResource) throws IOException {
		AndroidBaseInputStream data = new AndroidBaseInputStream();
		data.context = context;
		data.rawId = rawResource;
		data.open();
		return data;
	}

	/**
	 * Uses the asset when assetName is set and the raw id otherwise, then resets position because
	 * the stream starts over.
	 */
	protected final void open() throws IOException {
		if(assetName != null)
			stream = context.getAssets().open(assetName);
		else
			stream = context.getResources().openRawResource(rawId);
		position = 0;
	}

	public int read() throws IOException {
		int value = stream.read();
		position += 1;
		return value;
	}

	/**
	 * Example: at position 100, seek(150) skips 50, while seek(40) reopens the resource and skips
	 * 40 from its start.
	 */
	public void seek(long offset) throws IOException {
		if (offset >= position)
			offset -= position;
		else {
			close();
			open();
		}
		position += stream.skip(offset);
	}
}
