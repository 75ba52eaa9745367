/*
 * Plays a sound from a raw resource or a file through one MediaPlayer shared by the whole process.
 * Both playAudio overloads reset the player, open a descriptor and pass it with its offset and
 * length to startPlayback, so a new call stops whatever was playing. I/O failures are dropped
 * without notice.
 */
package com.fendenia.media;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {

    private static MediaPlayer player = new MediaPlayer();
    /**
     * Read only by startPlayback. When false, a play call still resets the player, so it silences
     * any current sound and starts nothing.
     */
    private static boolean soundEnabled = true;

    public static void playAudio(Context context, int resId) {
        try {
            player.reset();
            AssetFileDescriptor fd = context.getResources().openRawResourceFd(resId);
            // a raw resource is a slice of the package file, so its offset and length are needed
            startPlayback(context, fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();

        } catch (IOException e) {
        }
    }

    public static void playAudio(Context context, File audioFile) {
        try {
            player.reset();
            FileInputStream fis = new FileInputStream(audioFile);
            startPlayback(context, fis.getFD(), 0, audioFile.length());
            fis.close();

        } catch (IOException e) {
        }
    }

    private static void startPlayback(Context context, FileDescriptor fd, long offset, long length) {
        if (!soundEnabled)
            return;
        try {
            player.reset();
            player.setDataSource(fd, offset, length);
            player.prepare();
            player.start();
        } catch (IOException e) {
        }
    }
    
    public static void updateSetting(boolean sound) {
    	soundEnabled = sound;
    }
}
