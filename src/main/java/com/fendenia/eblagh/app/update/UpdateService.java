/*
 * A bound service that downloads the new APK. ApplicationUpdate binds through bindService, gets
 * this object from LocalBinder, sets the listener and then calls downloadNewVersion. The stored
 * Future is its only download state: it counts as running until it is cancelled or done, so
 * downloads never overlap and cancel only touches a live task.
 */
package com.fendenia.eblagh.app.update;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import com.fendenia.eblagh.app.Folders;
import com.fendenia.eblagh.app.ProjApp;
import com.fendenia.eblagh.net.DownloadTask;
import com.fendenia.eblagh.net.OnDownloadListener;

import java.io.File;
import java.util.concurrent.Future;

import org.apache.commons.io.FilenameUtils;

/**
 * Update application service.
 */
public class UpdateService extends Service {

    private final IBinder binder = new LocalBinder();
    private Future<?> downloadTask;
    /**
     * Must be set before downloadNewVersion, because the task receives the listener when it is
     * created.
     */
    private OnDownloadListener downloadListener;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * download new version of application.
     *
     * @param downloadUrl update url.
     */
    public synchronized void downloadNewVersion(final String downloadUrl) {
        if (isUpdateApplicationRunning())
            return;

        // The file name is the URL's last path segment, so a URL ending in /app.apk saves app.apk
        // in the public download folder; resume lets a partial file continue.
        String fileName = FilenameUtils.getName(downloadUrl);
        String newApkFullPath = Folders.getPublicDownloadFolder(getBaseContext()).getAbsolutePath() + File.separator + fileName;
        downloadTask =
                new DownloadTask(downloadUrl, newApkFullPath).enableResume(true).setDownloadListener(downloadListener).runOnSeparateThread();
    }

    public synchronized boolean isUpdateApplicationRunning() {
        return downloadTask != null && !downloadTask.isCancelled() && !downloadTask.isDone();
    }

    public void setOnDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
    }

    public void cancelApplicationUpdate() {
        if (isUpdateApplicationRunning())
            downloadTask.cancel(true);
    }

    public class LocalBinder extends Binder {
        public UpdateService getService() {
            return UpdateService.this;
        }
    }

    /**
     * Binds with the application context so the binding does not depend on an Activity;
     * BIND_AUTO_CREATE starts the service if needed, and the result says whether the bind request
     * was accepted.
     */
    public static synchronized boolean bindService(ServiceConnection serviceConnection) {
        Context context = ProjApp.getContext();
        return context.bindService(new Intent(context, UpdateService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }
}
