/*
 * Reads text from a byte stream, taking the charset from a leading byte order mark when there is
 * one and from the given default otherwise. The constructor peeks at up to four bytes through a
 * pushback stream, pushes back those that are not part of the mark, and then hands the stream to
 * an InputStreamReader for all later reads.
 */
package com.fendenia.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;

public class UnicodeReader extends Reader
{
	private final InputStreamReader reader;

	public UnicodeReader(InputStream in, String defaultEncoding) throws IOException
	{
		String encoding = defaultEncoding;
		byte bom[] = new byte[4];
		PushbackInputStream pushbackStream = new PushbackInputStream(in, bom.length);
		int n = pushbackStream.read(bom, 0, bom.length);
		int unread;
		if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) && (bom[2] == (byte) 0xBF)) {
			encoding = "UTF-8";
			unread = n - 3;
		} else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
			encoding = "UTF-16BE";
			unread = n - 2;
		} else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) && (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
			// This four-byte test must come before the two-byte FF FE test, which would otherwise
			// treat UTF-32LE input as UTF-16LE.
			encoding = "UTF-32LE";
			unread = n - 4;
		} else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
			encoding = "UTF-16LE";
			unread = n - 2;
		} else if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) && (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
			encoding = "UTF-32BE";
			unread = n - 4;
		} else {
			unread = n;
		}

		// Pushes back only the bytes after the mark, so the mark itself never reaches the reader.
		if (unread > 0)
			pushbackStream.unread(bom, (n - unread), unread);
		else if (unread < -1)
			pushbackStream.unread(bom, 0, 0);
		// A null default falls back to the platform charset.
		if (encoding == null)
			reader = new InputStreamReader(pushbackStream);
		else
			reader = new InputStreamReader(pushbackStream, encoding);
	}

	public String getEncoding()
	{
		return reader.getEncoding();
	}

	public int read(char[] cbuf, int off, int len) throws IOException
	{
		return reader.read(cbuf, off, len);
	}

	public void close() throws IOException
	{
		reader.close();
	}
}
