package com.fendenia.util;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class GraphicUtil {

    /**
     * Writes the bitmap as a PNG file at path, replacing any file there.
     */
    public static void saveImage(Bitmap bitmap, String path) throws IOException {
        FileOutputStream out = new FileOutputStream(path);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
