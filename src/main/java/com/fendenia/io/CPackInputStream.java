/*
 * Reads a pack file holding a little-endian segment count, one length per segment, then the
 * segments back to back, and serves each segment as an in-memory stream. loadIndex reads the
 * header lazily on first use and the other methods call it before touching segments. Segment bytes
 * are kept in memory when caching is enabled, read ahead by a background CacheLoader thread after
 * cashData(ATFIRST), or reread from the file on each request when caching is NEVER.
 */
package com.fendenia.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class CPackInputStream
{
	/**
	 * NEVER keeps no data, ATFIRST caches every segment on a background thread, and ONDEMAND
	 * caches each segment when it is first requested.
	 */
	public enum CasheStream {
		NEVER,
		ATFIRST,
		ONDEMAND
	}
	private class CacheLoader extends Thread
	{
		public CacheLoader() {
			
		}
		
		/**
		 * Clearing loader ends the run loop, which checks this == loader before each segment, and
		 * join then waits for the segment in progress.
		 */
		public void cancel() {
			loader = null;
			try {
				join();
			} catch (InterruptedException e) {

			}
		}
		
		public void run() {
			if (!loadIndex())
				return;
			for (int i = 0;  this == loader && i < segmentCount();  i++) {
				cacheSegment(i);
			} 
		}
	}
	private class Segment
	{
		int offset;
		int length;
		byte[] data;
	}
	
	CRandomAccessFile file;
	CasheStream cacheMode;
	Segment[] segments;
	int segmentCount;
	boolean loaded;
	int offset;
	CacheLoader loader;
	
	/**
	 * Only stores the mode; no loader thread starts until cashData(ATFIRST) is called.
	 */
	public CPackInputStream(File file, CasheStream cashing) throws FileNotFoundException
	{
		this.file = new CRandomAccessFile(file, "r");
		loaded = false;
		cacheMode = cashing;
	}

	
	public CPackInputStream(String pathName, CasheStream cashing) throws FileNotFoundException
	{
		this(new File(pathName), cashing);
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		close();
	}
	

	public void close() throws IOException
	{
		// Afterwards loadIndex fails on the closed file and catches the error, so getSegmentStream
		// returns null.
		file.close();
		releaseData();
		loaded = false;
	}
	
	
	private boolean loadIndex()
	{
		if (loaded == false && file != null) {
			offset = 0;
			try {
				// read segment count
				segmentCount = file.readInt();
				offset += 4;
				// read segment offsets + resulting size
				segments = new Segment[segmentCount];
				// Example: with 2 segments of lengths 10 and 20, the header is 4 + 2*4 = 12 bytes,
				// so segment 0 starts at 12 and segment 1 at 22.
				offset += (segmentCount * 4);

				int segOffset = offset;
				for (int i = 0;  i < segmentCount;  i++) {
					segments[i] = new Segment();
					segments[i].offset = segOffset;
					segments[i].length = file.readInt();
					segOffset += segments[i].length;
				}
				
				loaded = true;
			} catch (Exception e) {
				
			}
		}
		return loaded;
	}
	

	public boolean isCashingEnabled() {
		return cacheMode != CasheStream.NEVER;
	}
	
	public InputStream getSegmentStream(int index)
	{
		if (loadIndex() == false || index >= segmentCount)
			return null;
		// With caching off cacheSegment returns false and the segment is read from the file again
		// on every call.
		if (cacheSegment(index))
			return new ByteArrayInputStream(segments[index].data);
		byte[] data = readSegment(index);
		return data != null ? new ByteArrayInputStream(data) : null;
	}
	
	public void cashData(CasheStream cashing)
	{
		if (loadIndex() == false)
			return;
		cacheMode = cashing;
		if (loader != null && loader.isAlive())
			loader.cancel();
		switch (cashing) {
			case ATFIRST:
				loader = new CacheLoader();
				loader.start();
				break;
			case ONDEMAND:
				break;
			case NEVER:
			default:
				releaseData();
				break;
		}
	}
	
	
	/**
	 * Seek and read must run as one step, since the loader thread and callers share the file
	 * position.
	 */
	synchronized private byte[] readSegment(int index)
	{
		byte[] output = null;
		if (loadIndex() == false || index >= segmentCount)
			return output;
		try {
			file.seek(segments[index].offset);
			output = new byte[segments[index].length];
			file.readFully(output, 0, output.length);
		} catch (IOException e) {
			output = null;
		}
		return output;
	}
	
	
	synchronized private boolean cacheSegment(int index)
	{
		boolean output = false;
		if (loadIndex() == false || index >= segmentCount || !isCashingEnabled())
			return output;
		// A failed read leaves data null, so a later request tries the file again.
		if (segments[index].data == null)
			segments[index].data = readSegment(index);
		if (segments[index].data != null)
			output = true;
		return output;
	}

	
	public void releaseData()
	{
		if (loader != null && loader.isAlive())
			loader.cancel();
		// Until the index loads, segmentCount stays 0 and nothing is cleared.
		for (int i = 0;  i < segmentCount;  i++) {
			segments[i].data = null;
		}
	}

	
	public int segmentCount() {
		return loadIndex() ? segmentCount : 0;
	}
}
