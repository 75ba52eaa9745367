/*
 * Every method delegates to one private RandomAccessFile, which owns the file position: reads and
 * writes advance it, seek moves it, and close releases the file. Integer values are byte-swapped
 * on the way in and out, while the char and UTF methods are built on the short methods so they
 * pick up the same order.
 */
package com.fendenia.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * RandomAccessFile whose ints, longs, shorts, chars and UTF length prefixes are read and written
 * little-endian, matching CDataInputStream. Floats and doubles keep RandomAccessFile's big-endian
 * order.
 */
public class CRandomAccessFile extends InputStream implements Closeable, DataInput, DataOutput
{
	/**
	 * The single open file behind all reads, writes and positioning.
	 */
	private RandomAccessFile file;
	
	public CRandomAccessFile(File file, String mode) throws FileNotFoundException {
		this.file = new RandomAccessFile(file, mode);
	}
	

	public CRandomAccessFile(String fileName, String mode) throws FileNotFoundException {
		file = new RandomAccessFile(fileName, mode);
	}
	

	public int read() throws IOException {
		return file.read();
	}

	
	public boolean readBoolean() throws IOException {
		return file.readBoolean();
	}

	
	public byte readByte() throws IOException {
		return file.readByte();
	}

	
	/**
	 * Built on readShort, so a char's two bytes are read low byte first.
	 */
	public char readChar() throws IOException {
		return (char) readShort();
	}

	
	public double readDouble() throws IOException {
		return file.readDouble();
	}

	
	public float readFloat() throws IOException {
		return file.readFloat();
	}

	
	public void readFully(byte[] buffer) throws IOException {
		file.readFully(buffer);
	}

	
	public void readFully(byte[] buffer, int offset, int count) throws IOException {
		file.readFully(buffer, offset, count);
	}

	
	/**
	 * Example: file bytes 04 03 02 01 are read big-endian as 0x04030201 and reversed to
	 * 0x01020304.
	 */
	public int readInt() throws IOException {
		return Integer.reverseBytes(file.readInt());
	}

	
	public String readLine() throws IOException {
		return null;
	}

	
	public long readLong() throws IOException {
		return Long.reverseBytes(file.readLong());
	}

	
	public short readShort() throws IOException {
		return Short.reverseBytes(file.readShort());
	}

	
	/**
	 * Passing this makes the two-byte length prefix little-endian, as in CDataInputStream.readUTF.
	 */
	public String readUTF() throws IOException {
		return DataInputStream.readUTF(this);
	}

	
	public int readUnsignedByte() throws IOException {
		return file.readUnsignedByte();
	}

	
	/**
	 * Masks the sign-extended short: bytes FF FF give -1 from readShort and 65535 here, which
	 * DataInputStream.readUTF uses as the byte count.
	 */
	public int readUnsignedShort() throws IOException {
		return readShort() & 0xFFFF;
	}

	
	public void write(byte[] buffer) throws IOException {
		file.write(buffer);
	}

	
	public void write(int oneByte) throws IOException {
		file.write(oneByte);
	}

	
	public void write(byte[] buffer, int offset, int count) throws IOException {
		file.write(buffer, offset, count);
	}

	
	public void writeBoolean(boolean val) throws IOException {
		file.writeBoolean(val);
	}

	
	public void writeByte(int val) throws IOException {
		file.writeByte(val);
	}

	
	public void writeBytes(String str) throws IOException {
		file.writeBytes(str);
	}

	
	public void writeChar(int val) throws IOException {
		writeShort(val);
	}

	
	/**
	 * Each char becomes two low-byte-first bytes, so "AB" is written as 41 00 42 00.
	 */
	public void writeChars(String str) throws IOException {
		char[] chars = str.toCharArray();
		for (int i = 0;  i < chars.length;  i++) {
			writeChar(chars[i]);
		}
	}

	
	public void writeDouble(double val) throws IOException {
		file.writeDouble(val);
	}

	
	public void writeFloat(float val) throws IOException {
		file.writeFloat(val);
	}

	
	/**
	 * Example: 0x01020304 is reversed to 0x04030201 and written big-endian, giving file bytes 04
	 * 03 02 01.
	 */
	public void writeInt(int val) throws IOException {
		file.writeInt(Integer.reverseBytes(val));
	}

	
	public void writeLong(long val) throws IOException {
		file.writeLong(Long.reverseBytes(val));
	}

	
	/**
	 * The cast keeps only the low 16 bits of val before the swap.
	 */
	public void writeShort(int val) throws IOException {
		file.writeShort(Short.reverseBytes((short)val));
	}

	
	/**
	 * Writes the length prefix little-endian, the order readUTF expects.
	 */
	public void writeUTF(String str) throws IOException {
		ByteArrayOutputStream utf = new ByteArrayOutputStream();
		// A string whose encoding exceeds 65535 bytes makes DataOutputStream.writeUTF throw before
		// anything reaches the file.
		new DataOutputStream(utf).writeUTF(str);
		byte[] bytes = utf.toByteArray();
		// The first two buffered bytes are the big-endian length, rebuilt here and rewritten
		// swapped; "abc" buffers as 00 03 61 62 63 and lands in the file as 03 00 61 62 63.
		writeShort(((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
		write(bytes, 2, bytes.length - 2);
	}

	
	public int skipBytes(int count) throws IOException {
		return file.skipBytes(count);
	}

	
	public void close() throws IOException {
		file.close();
	}

	
	public void seek(long offset) throws IOException {
		file.seek(offset);
	}


	public void setLength(long newLength) throws IOException {
		file.setLength(newLength);
	}

}
