/*
 * Exercises three helpers under Robolectric: DataStorage picking the data folder from the external
 * storage state, DBUtils date formatting and day counting, and AudioPlayer playing only when its
 * setting allows it. The storage and sound tests reach private static fields by reflection, so
 * they break if those fields are renamed. The storage test also resets its static state between
 * cases, because each case would otherwise start from the previous one's choice.
 */
package com.fendenia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import com.fendenia.media.AudioPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.sql.Date;
import java.util.GregorianCalendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    /**
     * TemporaryFolder gives each test a fresh folder and removes it afterwards; it holds the sound
     * file.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void dataFolderInternalOrExternal() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Field location = DataStorage.class.getDeclaredField("storageLocation");
        location.setAccessible(true);
        // Setting the static storageLocation back to UNDEFINED before each case makes every check
        // start undecided rather than reuse the previous case's result.
        location.set(null, DataStorage.StorageLocation.UNDEFINED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With external storage mounted, the expected folder is the app's external files
        // directory.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), DataStorage.getApplicationDataFolder(activity));

        location.set(null, DataStorage.StorageLocation.UNDEFINED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With removable storage removed, the first call gives null and leaves an alert dialog;
        // the test expects that dialog's positive button to choose internal storage.
        assertNull(DataStorage.getApplicationDataFolder(activity));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work queued by the click before the folder is asked for
        // again.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getFilesDir().getAbsolutePath(), DataStorage.getApplicationDataFolder(activity));

        location.set(null, DataStorage.StorageLocation.UNDEFINED);
        ShadowEnvironment.setExternalStorageRemovable(Environment.getExternalStorageDirectory(), false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // Non-removable but unmounted storage also gives null; no dialog choice is made in this
        // case.
        assertNull(DataStorage.getApplicationDataFolder(activity));
    }

    @Test
    @Config(qualifiers = "fa")
    public void sqliteDates() {
        // GregorianCalendar months are zero-based, so 1 is February. A 23:59 time checks that the
        // time of day is dropped without moving the date.
        assertEquals("2020-02-29", DBUtils.toSQLiteDate(new GregorianCalendar(2020, 1, 29, 23, 59).getTime()));
        // java.sql.Date.toString gives "yyyy-mm-dd", so today() must match the formatted current
        // date.
        assertEquals(DBUtils.toSQLiteDate(new java.util.Date()), DBUtils.today().toString());
        // In the 2020 leap year, February 27 to March 2 passes 28, 29, March 1 and March 2: 4
        // days.
        assertEquals(4, DBUtils.daysBetween(Date.valueOf("2020-02-27"), Date.valueOf("2020-03-02")));
        // With the dates reversed, the expected result is 0 rather than -4.
        assertEquals(0, DBUtils.daysBetween(Date.valueOf("2020-03-02"), Date.valueOf("2020-02-27")));
    }

    @Test
    public void soundPlaysOnlyWhenEnabled() throws Exception {
        // Every data source is given a 1000 ms duration and no preparation delay, so the shadow
        // player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final File sound = tmp.newFile("s.ogg");
        // The content is never decoded by the shadow player; the file only has to exist.
        new FileOutputStream(sound).write(new byte[64]);
        Context context = RuntimeEnvironment.getApplication();
        Field field = AudioPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        // The single static player is read once, so the assertions watch the same instance that
        // playAudio uses.
        MediaPlayer player = (MediaPlayer) field.get(null);
        AudioPlayer.updateSetting(false);
        AudioPlayer.playAudio(context, sound);
        assertFalse(player.isPlaying());
        AudioPlayer.updateSetting(true);
        AudioPlayer.playAudio(context, sound);
        assertTrue(player.isPlaying());
    }
}
