/*
 * Copies one named entry from a zip archive in the app assets to a file path. Entries are scanned
 * in order, and the first one whose name equals source is streamed into target. If none matches,
 * FileNotFoundException is thrown. Both streams are closed in finally, with close errors ignored.
 */
package com.fendenia.util;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ZipUtils {
    public static void extractFromAssets(Context context, String archiveName, String source, String target) throws IOException {
        InputStream isZip = null;
        FileOutputStream out = null;
        ZipInputStream zis = null;
        try {
            isZip = context.getAssets().open(archiveName);
            zis = new ZipInputStream(isZip);
            ZipEntry ze;
            boolean hasEntry = false;
            // The scan stops once an entry has been copied.
            while ((ze = zis.getNextEntry()) != null && !hasEntry) {
                if (ze.getName().equals(source)) {
                    out = new FileOutputStream(target);
                    IOUtils.copy(zis, out);
                    hasEntry = true;
                }
            }
            if (!hasEntry) {
                throw new FileNotFoundException("zip entry not found");
            }
        } catch (IOException ex) {
            throw ex;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException exOut) {
                }
            }
            if (zis != null) {
                try {
                    // Closing the ZipInputStream also closes the asset stream it wraps.
                    zis.close();
                } catch (IOException exZis) {
                }
            }
        }
    }
}
