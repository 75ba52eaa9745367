package com.fendenia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmaps kept as files in a folder of their own, one file a key. When the files outgrow maxSize bytes, the
 * least recently used go first.
 */
public class DiskLruCache {
    private final File cacheDir;
    private final long maxSize;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    private int compressQuality = 70;

    private DiskLruCache(File cacheDir, long maxSize) {
        this.cacheDir = cacheDir;
        this.maxSize = maxSize;
    }

    /**
     * Null when the folder can't be made or written.
     */
    public static DiskLruCache openCache(Context context, File cacheDir, long maxSize) {
        if (!cacheDir.exists())
            cacheDir.mkdirs();
        if (cacheDir.isDirectory() && cacheDir.canWrite())
            return new DiskLruCache(cacheDir, maxSize);
        return null;
    }

    /**
     * The folder uniqueName within the app's cache folder.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(context.getCacheDir(), uniqueName);
    }

    public void setCompressParams(Bitmap.CompressFormat compressFormat, int quality) {
        this.compressFormat = compressFormat;
        this.compressQuality = quality;
    }

    public synchronized void put(String key, Bitmap bitmap) {
        File file = fileFor(key);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(compressFormat, compressQuality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            file.delete();
            return;
        }
        trimToSize();
    }

    public synchronized Bitmap get(String key) {
        File file = fileFor(key);
        if (!file.exists())
            return null;
        // The modification time marks the last use.
        file.setLastModified(System.currentTimeMillis());
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public synchronized void clearCache() {
        for (File file : cacheFiles())
            file.delete();
    }

    /**
     * The file is named by the MD5 of the key, so any key gives a short, valid name.
     */
    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest)
                name.append(String.format("%02x", b & 0xff));
            return new File(cacheDir, name.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private File[] cacheFiles() {
        File[] files = cacheDir.listFiles();
        return files == null ? new File[0] : files;
    }

    private void trimToSize() {
        File[] files = cacheFiles();
        long size = 0;
        for (File file : files)
            size += file.length();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; i < files.length && size > maxSize; i++) {
            size -= files[i].length();
            files[i].delete();
        }
    }
}
