/*
 * Checks that BitmapCache can give back a picture after the picture leaves memory and its source
 * file is gone, without asking the loader again. The test writes a 32×24 PNG and loads it once
 * through a loader that counts its calls. It then deletes the file, evicts the entry and loads
 * again, so the call count, object identity and pixels show where the second copy came from.
 */
package com.fendenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics makes PNG encoding and decoding work on real pixel data, which the pixel checks
 * at the end depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class BitmapCacheTest {
    /**
     * JUnit builds a fresh instance for each test, so the count starts at 0 and counts only this
     * test's loader calls.
     */
    private int loads;

    @Test
    public void droppedFromMemoryComesBackFromDisk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File picture = new File(context.getFilesDir(), "picture.png");
        Bitmap original = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        original.eraseColor(Color.rgb(0x4F, 0x8F, 0x5F));
        // This single red pixel differs from the fill, so a copy that kept only the size or the
        // background colour fails the check at the end.
        original.setPixel(3, 5, Color.RED);
        FileOutputStream out = new FileOutputStream(picture);
        // PNG is lossless and ignores the quality argument, so the exact colours survive the round
        // trip.
        original.compress(Bitmap.CompressFormat.PNG, 0, out);
        out.close();

        BitmapCache cache = new BitmapCache(context, new BitmapCache.BitmapLoader() {
            @Override
            public Bitmap loadBitmap(String path, int reqWidth, int reqHeight, boolean hasTransparentFilter) {
                loads++;
                return BitmapFactory.decodeFile(path);
            }
        }, "pictures");
        Bitmap loaded = cache.loadBitmap(picture.getPath(), 32, 24);
        assertNotNull(loaded);
        // The file is gone, so only a cache can give the picture back.
        picture.delete();

        cache.removeBitmapFromCache(picture.getPath());
        Bitmap again = cache.loadBitmap(picture.getPath(), 32, 24);

        // A count of 1 means the second bitmap came from the cache and not from the loader.
        assertEquals(1, loads);
        assertNotNull(again);
        // A distinct object shows the second copy was rebuilt rather than handed back from memory.
        assertNotSame(loaded, again);
        assertEquals(32, again.getWidth());
        assertEquals(24, again.getHeight());
        assertEquals(Color.RED, again.getPixel(3, 5));
        assertEquals(Color.rgb(0x4F, 0x8F, 0x5F), again.getPixel(0, 0));
    }
}
