/*
 * Wraps any InputStream as a DataInput that reads ints, shorts, longs and chars little-endian by
 * reversing what DataInputStream decodes big-endian. Booleans, bytes, floats and doubles pass
 * through unchanged, matching the byte order of CRandomAccessFile.
 */
package com.fendenia.io;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CDataInputStream extends InputStream implements DataInput
{
	DataInputStream dataStream;
	
	public CDataInputStream(InputStream in) {
		dataStream = new DataInputStream(in);
	}
	
	@Override
	public int read() throws IOException {
		return dataStream.read();
	}

	
	final public int read(byte[] buffer) throws IOException {
		return dataStream.read(buffer);
	}

	
	final public int read(byte[] buffer, int offset, int count) throws IOException {
		return dataStream.read(buffer, offset, count);
	}

	
	final public boolean readBoolean() throws IOException {
		return dataStream.readBoolean();
	}

	
	final public byte readByte() throws IOException {
		return dataStream.readByte();
	}

	
	/**
	 * Goes through readShort so chars are little-endian too.
	 */
	final public char readChar() throws IOException {
		return (char) this.readShort();
	}

	
	final public double readDouble() throws IOException {
		return dataStream.readDouble();
	}

	
	final public float readFloat() throws IOException {
		return dataStream.readFloat();
	}

	
	final public void readFully(byte[] dst) throws IOException {
		dataStream.readFully(dst);
	}

	
	final public void readFully(byte[] buffer, int offset, int length) throws IOException {
		dataStream.readFully(buffer, offset, length);
	}

	
	/**
	 * Example: bytes 01 00 00 00 decode big-endian as 0x01000000 and reverse to 1.
	 */
	final public int readInt() throws IOException {
		return Integer.reverseBytes(dataStream.readInt());
	}

	
	final public String readLine() throws IOException {
		return dataStream.readLine();
	}

	
	final public long readLong() throws IOException {
		return Long.reverseBytes(dataStream.readLong());
	}

	
	final public short readShort() throws IOException {
		return Short.reverseBytes(dataStream.readShort());
	}

	
	final public int readUnsignedByte() throws IOException {
		return dataStream.readUnsignedByte();
	}

	
	/**
	 * Masking drops the sign: bytes 00 80 give short 0x8000 (-32768) and 32768 here.
	 */
	final public int readUnsignedShort() throws IOException {
		return readShort() & 0xFFFF;
	}

	
	/**
	 * Passing this rather than dataStream makes the two-byte length prefix come through the
	 * little-endian readUnsignedShort.
	 */
	final public String readUTF() throws IOException {
		return DataInputStream.readUTF(this);
	}

	
	final public int skipBytes(int count) throws IOException {
		return dataStream.skipBytes(count);
	}
}
