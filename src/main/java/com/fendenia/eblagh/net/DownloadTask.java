/*
 * Downloads a URL into a ".part" file beside the target path and renames it over the target once
 * the read loop ends without cancellation. With resume enabled, an existing part file is continued
 * with an HTTP Range request. A ".lm" marker file holding the server's last-modified time decides
 * whether that part still belongs to the same remote file. Connect, progress, completion,
 * cancellation and failure are reported to an optional OnDownloadListener. The task runs on the
 * calling thread through run() or on its own executor through runOnSeparateThread(); cancel() sets
 * a flag the read loop checks and interrupts the worker.
 */
package com.fendenia.eblagh.net;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class DownloadTask implements Runnable {

    /**
     * Keeps the server's last-modified value for one output path in a sibling file whose name adds
     * the ".lm" suffix.
     */
    private static class ResumeState {

        private File markerFile;

        public ResumeState(String outputPath) {
            this.markerFile = new File(outputPath + ".lm");
        }

        public boolean matchesLastModified(long lastModified) {
            // A missing or unreadable marker reads as 0, so it then matches only a server that
            // reports 0, which is what getLastModified gives when there is no Last-Modified
            // header.
            return readStoredModified() == lastModified;
        }

        public void deleteMarker() {
            FileUtils.deleteQuietly(markerFile);
        }

        private Long readStoredModified() {
            Long value;
            try {
                value = Long.parseLong(FileUtils.readFileToString(markerFile));
            } catch (IOException e) {
                e.printStackTrace();
                // no recorded modified
                value = 0L;
            }
            return value;
        }

        public void writeStoredModified(long lastModified) {
            try {
                String path = markerFile.getPath();
                deleteMarker();
                markerFile = new File(path);
                FileUtils.writeStringToFile(markerFile, String.valueOf(lastModified));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------

    private Boolean started = false;

    private String inputUrl;
    private String outputPath;
    private boolean resumeEnabled;

    private OnDownloadListener downloadListener;

    /**
     * Volatile, so a cancel() made from another thread is seen by the read loop without locking.
     */
    private volatile boolean canceled = false;
    private Future<?> executorFuture;

    public DownloadTask(String inputUrl, String outputPath) {
        this.inputUrl = inputUrl;
        this.outputPath = outputPath;
    }

    public DownloadTask enableResume(boolean enableResume) {
        synchronized (started) {
            if (started) {
                throw new IllegalStateException("downlaod task is already started!");
            }
            this.resumeEnabled = enableResume;
            return this;
        }
    }

    public DownloadTask setDownloadListener(OnDownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        return this;
    }

    public synchronized void cancel() {
        canceled = true;
        if (executorFuture != null) {
            // Passing true interrupts the worker if it is running; the read loop turns that
            // interrupt into the canceled flag.
            executorFuture.cancel(true);
        }
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Each call uses a new single-thread executor, shut down once the task ends. The future is kept
     * so cancel() can interrupt the worker.
     */
    public synchronized Future<?> runOnSeparateThread() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executorFuture = executor.submit(this);
        // shutdown() still lets the already submitted task run; it only stops the executor from
        // taking more work, so its thread ends with the download.
        executor.shutdown();
        return executorFuture;
    }

    @Override
    public void run() {

        started = true;

        InputStream inputStream = null;
        RandomAccessFile outputAccessor = null;
        try {

            // making sure download directory exists
            String path = FilenameUtils.getFullPath(outputPath);
            File pathFile = new File(path);
            if (!pathFile.exists()) {
                pathFile.mkdirs();
            }

            URL url = new URL(inputUrl);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            // Enhanced download mechanism: save output to
            // a temporary file and later rename the file
            // after successful download.


            // temporary output file of a partial download.
            File resumePartFile = new File(outputPath + ".part");
            // A flag which is TRUE if there's temporary output as ".part" file.
            boolean tempFileExist = resumePartFile.exists();

            // this flag is TRUE if we are resuming from the ".part" file
            boolean resumeSupported = false;

            // A part file is continued only when resume is enabled; otherwise it is deleted so the
            // download starts at byte 0.
            if (resumeEnabled && tempFileExist) {

                // resuming...
                urlConnection.setAllowUserInteraction(true);
                // Example: a 1000-byte part file sends "bytes=1000-", which asks for everything
                // from offset 1000 on.
                urlConnection.setRequestProperty("Range",
                        "bytes=" + resumePartFile.length() + "-");

                resumeSupported = true;

            } else {

                FileUtils.deleteQuietly(resumePartFile);
            }

            // Timeouts are in milliseconds: 14 seconds to connect and 20 seconds of waiting
            // between reads.
            urlConnection.setConnectTimeout(14000);
            urlConnection.setReadTimeout(20000);
            urlConnection.setDoInput(true);

            urlConnection.connect();

            ResumeState resumeState = new ResumeState(outputPath);

            if (resumeEnabled) {

                long lastModified = urlConnection.getLastModified();

                if (resumeSupported) {

                    // A different stored time means the remote file changed since the part was
                    // written. The partial bytes are thrown away and a new connection without a
                    // Range header fetches the whole file.
                    if (!resumeState.matchesLastModified(lastModified)) {

                        // invalidate resume state
                        urlConnection = (HttpURLConnection) url.openConnection();

                        urlConnection.setConnectTimeout(14000);
                        urlConnection.setReadTimeout(20000);
                        urlConnection.setDoInput(true);

                        urlConnection.connect();

                        FileUtils.deleteQuietly(resumePartFile);
                        resumeSupported = false;
                        // the fresh download is checked against the changed file's time later
                        resumeState.writeStoredModified(urlConnection.getLastModified());
                    }
                } else {

                    // A download started without a part file records the current time, so a later
                    // run can check its part file against it.
                    resumeState.writeStoredModified(lastModified);
                }
            }

            // seek offset
            long alreadyDownloaded = 0;
            // The write offset comes from the server's Content-Range reply, not from the part
            // file's size. When the reply has none, for example because the server ignored the
            // Range header, any part file is removed and writing starts at 0.
            String contentRange = urlConnection.getHeaderField("content-range");
            if (contentRange != null) {
                // for example: "bytes=1000697-"
                String[] rangeParts = contentRange.substring("bytes=".length()).split("-");
                alreadyDownloaded = Long.valueOf(rangeParts[0]);
            } else if (resumePartFile.exists()) {
                resumePartFile.delete();
            }

            // Total size is the offset plus the remaining length; for example, offset 1000 with
            // 500 bytes left gives 1500. getContentLength() returns -1 when the length is unknown.
            long fileSize = alreadyDownloaded + urlConnection.getContentLength();

            File outputFile = new File(outputPath);

            // When not resuming and a file of exactly the expected size already sits at the
            // target, it is reported complete without reading the body, and the marker is removed.
            if (!resumeSupported && outputFile.exists() && outputFile.length() == fileSize) {
                if (downloadListener != null) {
                    downloadListener.onDownloadComplete(outputFile);
                }

                if (resumeState != null) {
                    resumeState.deleteMarker();
                }

                return;
            }

            if (downloadListener != null) {
                downloadListener.onDownloadConnect(fileSize);
            }

            // Initialize streams
            inputStream = new BufferedInputStream(urlConnection.getInputStream());

            // Mode "rw" creates the part file if it is missing and keeps existing bytes, so
            // seeking to the offset continues after the earlier data.
            outputAccessor = new RandomAccessFile(resumePartFile, "rw");
            outputAccessor.seek(alreadyDownloaded);

            // Download and write to ".part" file
            byte[] dataBuffer = new byte[1024];
            int numRead;

            // The flag is tested before each read, so a cancel takes effect at the next chunk
            // boundary.
            while (!canceled
                    && (numRead = inputStream.read(dataBuffer, 0, dataBuffer.length)) != -1) {
                alreadyDownloaded += numRead;
                outputAccessor.write(dataBuffer, 0, numRead);

                if (downloadListener != null) {
                    downloadListener.onDownloadProgress(alreadyDownloaded, fileSize);
                }

                // interrupted() clears the thread's interrupt status as it reads it, so the flag
                // is what keeps the result.
                canceled |= Thread.interrupted(); // stop when the thread is interrupted
            }

            // Close streams
            outputAccessor.close();
            inputStream.close();

            // A canceled download keeps its part file and marker, so a later run with resume
            // enabled can continue from them.
            if (canceled) {
                if (downloadListener != null) {
                    this.downloadListener.onDownloadCancel();
                }
            } else {

                // delete existing file if exist
                if (outputFile.exists()) {
                    FileUtils.deleteQuietly(outputFile);
                }

                // Rename '.part' file as destination file.
                outputFile = new File(outputPath);
                resumePartFile.renameTo(outputFile);

                if (downloadListener != null) {
                    this.downloadListener.onDownloadComplete(outputFile);
                }

                if (resumeState != null) {
                    resumeState.deleteMarker();
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            if (downloadListener != null) {
                downloadListener.onDownloadFail(e);
            }
        } finally {
            // a failed read or write leaves them open otherwise; closing them twice does nothing
            IOUtils.closeQuietly(outputAccessor);
            IOUtils.closeQuietly(inputStream);
        }
    }
}
