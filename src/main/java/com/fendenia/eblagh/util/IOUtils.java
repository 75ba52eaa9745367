/*
 * Opens streams for file and asset URIs, unpacks zip archives into a folder and copies app assets
 * to files. getStreamFromUri chooses asset or file storage from the URI and feeds extractZipFile.
 * extractZipFile writes each entry only after resolveEntryPath confirms that the entry lands
 * inside the output folder. copyAssetsFolder lists one asset folder and hands each name to
 * copyFromAsset, which logs failures and reports them as false instead of throwing.
 */
package com.fendenia.eblagh.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class IOUtils {
	
    public static final String SCHEME_FILE = "file";

    public static final String SCHEME_ANDROID_ASSET = "file:///android_asset/";

    public static final String SCHEME_ASSET = "asset";
    
	public static InputStream getStreamFromUri(String uriString, Context context) throws IOException {
        Uri uri = Uri.parse(uriString);
		String scheme = uri.getScheme();
		InputStream stream;
        if (SCHEME_FILE.equals(scheme)) {
			// The android_asset prefix is checked first because such URIs also carry the file
			// scheme.
			if(uriString.startsWith(SCHEME_ANDROID_ASSET)) {
				stream = openAssetStream(uriString.substring(SCHEME_ANDROID_ASSET.length()), context);
			}else {
        		stream = openFileStream(uri.getPath(), context);
			}
        }else if(SCHEME_ASSET.equals(scheme)) {
			stream = openAssetStream(uriString.substring("asset://".length()), context);
		}else {
			throw new UnsupportedOperationException("input uri is not supported: " + scheme);
		}
		return stream;
	}

    private static InputStream openFileStream(String path, Context context) throws IOException {
		// Wrapped in an 8192-byte buffer so small reads do not each hit the file directly.
		return new BufferedInputStream(new FileInputStream(path), 8192);
	}
	
	private static InputStream openAssetStream(String assetPath, Context context) throws IOException {
		return context.getAssets().open(assetPath);
	}

	/**
	 * Existing files with the same name are overwritten. Any IOException, including one from
	 * resolveEntryPath, stops the extraction and leaves the entries written so far in place; both
	 * streams are still closed.
	 */
	public static void extractZipFile(Context context, String inputZippedFile, String outputDir) throws IOException {
        FileOutputStream fos = null;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(getStreamFromUri(inputZippedFile, context));
            ZipEntry ze = null;
            File folder = new File(outputDir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            while ((ze = zis.getNextEntry()) != null) {
                // Checked before anything is created, so an entry such as ../x is refused before
                // any file or folder is made for it.
                String path = resolveEntryPath(outputDir, ze.getName());
                if (ze.isDirectory()) {
                    File unzipFile = new File(path);
                    if (!unzipFile.exists()) {
                        unzipFile.mkdirs();
                    }
                } else {
                    // An archive need not list a file's folders as entries of their own, so they
                    // are made here.
                    new File(path).getParentFile().mkdirs();
                    fos = new FileOutputStream(path);
                    org.apache.commons.io.IOUtils.copy(zis, fos);
                    // Closed after each entry so the file is complete before the next one; the
                    // finally block may close it again, which does nothing on a stream that is
                    // already closed.
                    fos.close();
                    zis.closeEntry();
                }
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }

    }

    /**
     * With outputDir /data/out, entry ../x resolves to /data/x, lacks the prefix /data/out/ and
     * throws; entry sub/f.txt resolves to /data/out/sub/f.txt, and its joined, non-canonical path
     * is returned.
     */
    private static String resolveEntryPath(String outputDir, String entryName) throws IOException {
        String path = outputDir + File.separator + entryName;
        String base = new File(outputDir + File.separator).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // The separator is added so a sibling such as /data/outer does not pass as inside
        // /data/out; a root folder already ends with one.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The equality test lets through an entry that names the output folder itself.
        if (!target.equals(base) && !target.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the output directory: " + entryName);
        }
        return path;
    }

    /**
     * A failure to list is logged and nothing is copied. The result of each copy is ignored, so a
     * failed name is only logged and the loop moves on.
     */
    public static void copyAssetsFolder(AssetManager assetManager, String fromFolder, String toFolder) {
        String[] list;
        String currentFile;
        try {
            list = assetManager.list(fromFolder);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
            list = null;
        }
        if (list != null) {
            for (String filename : list) {
                currentFile = fromFolder + File.separator + filename;
                // FilenameUtils.getName keeps only the part after the last separator.
                copyFromAsset(assetManager, currentFile, toFolder + File.separator + FilenameUtils.getName(filename));
            }
        }
    }

    /**
     * Returns true once the asset is written and false after logging any IOException, so callers
     * never get an exception from it.
     */
    public static boolean copyFromAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
        InputStream in = null;
        try {
            in = assetManager.open(fromAssetPath);
            // Missing parent folders of the target are created, and an existing file is
            // overwritten.
            FileUtils.copyInputStreamToFile(in, new File(toPath));
            return true;
        } catch (IOException e) {
            Log.e("tag", "Failed to copy asset file: " + fromAssetPath, e);
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
