/*
 * Resolves the directories the app writes to and creates any that are missing: internal files and
 * cache folders, app-specific external folders, and a public Downloads folder with an app
 * subfolder. Getters that check existence call mkdirs when the folder is absent and return the
 * File whether or not that succeeded. Context.getExternalFilesDir and getExternalCacheDir can
 * return null when external storage is unavailable, and those getters pass the null on.
 */
package com.fendenia.eblagh.app;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class Folders
{
    public static final String APP_FOLDER_NAME = "Eblagh";
    public static final String DIRECTORY_DOWNLOADS = "Download";

    public static File getDataFolder(Context context)
    {
        return getDataFolder(context, null);
    }

    /**
     * With a blank or null subPath the internal files directory itself is returned; otherwise a
     * child path under it, so "Download" gives <files dir>/Download.
     */
    public static File getDataFolder(Context context, String subPath)
    {
        File filesDir = context.getFilesDir();

        if(!StringUtils.isBlank(subPath)){
            filesDir = new File(filesDir.getAbsolutePath() + File.separator + subPath);
        }
        if (filesDir != null && !filesDir.exists()) {
            filesDir.mkdirs();
        }

        return filesDir;
    }

    public static File getExternalDataFolder(Context context)
    {
        return context.getExternalFilesDir(null);
    }

    public static File getExternalDataFolder(Context context, String type)
    {
        File filesDir = context.getExternalFilesDir(type);

        if (filesDir != null && !filesDir.exists()) {
            filesDir.mkdirs();
        }

        return filesDir;
    }

    public static File getCacheDir(Context context)
    {
        File cacheDir = context.getCacheDir();

        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    public static File getExternalCacheDir(Context context)
    {
        File cacheDir = context.getExternalCacheDir();

        if (cacheDir != null && !cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    public static File getDownloadFolder(Context context)
    {
        File downloadDir = getDataFolder(context, DIRECTORY_DOWNLOADS);
        if (downloadDir != null && !downloadDir.exists()) {
            downloadDir.mkdirs();
        }

        return downloadDir;
    }

    public static File getPublicDownloadFolder(Context context)
    {
        File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        // Falls back to the app-specific external Download folder when the public Downloads folder
        // is null, or neither exists nor can be created.
        if (rootDir == null || (!rootDir.exists() && !rootDir.mkdirs())) {
            rootDir = getExternalDataFolder(context, DIRECTORY_DOWNLOADS);
        }

        // The returned folder is the APP_FOLDER_NAME subfolder of whichever root was chosen.
        File appDir = new File(rootDir.getAbsolutePath() + File.separator + APP_FOLDER_NAME);
        if (appDir != null && !appDir.exists()) {
            appDir.mkdirs();
        }

        return appDir;
    }

    /**
     * Makes the same root choice as getPublicDownloadFolder, but without the app subfolder.
     */
    public static File getPublicDownloadRootFolder(Context context)
    {
        File rootDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (rootDir == null || (!rootDir.exists() && !rootDir.mkdirs())) {
            rootDir = getExternalDataFolder(context, DIRECTORY_DOWNLOADS);
        }

        return rootDir;
    }

    public static File getTempFileFolder(Context context)
    {
        // A "temp" subfolder of the internal cache directory.
        File tempFolder = new File(getCacheDir(context).getAbsolutePath() + File.separator + "temp");
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

}
