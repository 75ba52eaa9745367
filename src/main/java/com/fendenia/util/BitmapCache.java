/*
 * Caches bitmaps by path in memory and, when a subfolder name is given, on disk. On a miss it asks
 * the supplied BitmapLoader and stores the result in both. Lookups try memory first, then disk.
 * Disk reads and writes run under one lock, while the memory cache is used outside it.
 */
package com.fendenia.util;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;

public class BitmapCache {
	private final Object lock = new Object();

	private BitmapLoader loader;
	private Context context;

	private LruCache<String, Bitmap> memoryCache;
	private DiskLruCache diskCache;

	public BitmapCache(Context context, BitmapLoader loader, String diskCacheSubFolder) {
		this.context = context;
		this.loader = loader;

		final int memClass = ((ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
		// The capacity comes from the heap class in MB: 48 gives 1024 * 16 / 500 = 32 by integer
		// division.
		memoryCache = new LruCache<String, Bitmap>(1024 * (memClass / 3) / 500);

		// Without a subfolder the disk cache stays null, so disk lookups return null and disk
		// writes are skipped.
		if (diskCacheSubFolder != null && diskCacheSubFolder.length() > 0) {
			diskCache = DiskLruCache.openCache(this.context, DiskLruCache.getDiskCacheDir(this.context, diskCacheSubFolder),
					10 * 1024 * 1024L);
			diskCache.setCompressParams(Bitmap.CompressFormat.PNG, 0);
		}
	}

	public void clear() {
		memoryCache.evictAll();
		if (diskCache != null)
			diskCache.clearCache();
	}

	private void putBitmapInMemCache(String key, Bitmap bitmap) {
		// An existing memory entry is kept, not replaced.
		if (getBitmapFromMemCache(key) == null) {
			memoryCache.put(key, bitmap);
		}
	}

	private void putBitmapInCaches(String key, Bitmap bitmap) {
		putBitmapInMemCache(key, bitmap);
		synchronized (lock) {
			// Checking and writing under the lock keeps two threads from both writing the same
			// key.
			if (diskCache != null && diskCache.get(key) == null) {
				diskCache.put(key, bitmap);
			}
		}
	}

	/**
	 * Drops the memory entry only; a disk copy stays and is still found by loadBitmap.
	 */
	public void removeBitmapFromCache(String key) {
		memoryCache.remove(key);
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		synchronized (lock) {
			return diskCache == null ? null : diskCache.get(key);
		}
	}

	public Bitmap getBimtapFromCache(String key) {
		Bitmap bitmap = getBitmapFromMemCache(key);
		if (bitmap == null) {
			bitmap = getBitmapFromDiskCache(key);
		}
		return bitmap;
	}

	public Bitmap loadBitmap(String path, int reqWidth, int reqHeight) {
		return loadBitmap(path, reqWidth, reqHeight, false);
	}

	public Bitmap loadBitmap(String path, int reqWidth, int reqHeight, boolean hasTransparentFilter) {
		// The key is the path alone, so the sizes and the filter flag do not select a different
		// cached bitmap.
		Bitmap bitmap = getBimtapFromCache(path);
		if (bitmap == null) {
			if (this.loader != null)
				bitmap = this.loader.loadBitmap(path, reqWidth, reqHeight, hasTransparentFilter);

			if (bitmap != null)
				putBitmapInCaches(path, bitmap);
		}
		return bitmap;
	}

	public Bitmap loadThmbnailFromFile(String path) {
		return null;
	}

	public interface BitmapLoader {
		public Bitmap loadBitmap(String path, int reqWidth, int reqHeight, boolean hasTransparentFilter);
	}
}
