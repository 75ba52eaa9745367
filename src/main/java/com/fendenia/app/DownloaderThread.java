/*
 * Downloads a URL to a local file on its own thread and reports each stage to an optional
 * listener. run connects and reports the content length. It then replaces any file at the output
 * path and copies the data in 1024-byte chunks, reporting the running total after each chunk.
 * cancel sets a volatile flag. That flag or an interrupt ends the copy and leads to
 * onDownloadCancel instead of onDownloadComplete. Any IOException is reported through
 * onDownloadFail.
 */
package com.fendenia.app;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class DownloaderThread extends Thread {
  public interface OnDownloadListener {
	void onDownloadStart();
	void onDownloadConnect(long contentLength);
	void onDownloadProgress(long loaded, long contentLength);
	void onDownloadComplete(File file);
	void onDownloadCancel();
	void onDownloadFail();
  }
  
  private String url;
  private String outputPath;
  private volatile boolean cancelled = false;
  private boolean finished = false;
  
  private OnDownloadListener listener;
  
  /**
   * Rejects a null or empty url or outputPath. The listener may be null, so every callback is
   * guarded.
   */
  public DownloaderThread(String url, String outputPath, OnDownloadListener listener) {
	if (StringUtils.isEmpty(url) || StringUtils.isEmpty(outputPath)) {
	  throw new IllegalArgumentException("inputUrl or outputPath is invalid");
	}
	
	this.url = url;
	this.outputPath = outputPath;
	this.listener = listener;
  }
  
  public void cancel() {
    cancelled = true;
  }
  
  public void run() {
	InputStream input = null;
	OutputStream output = null;
	try {
      if (listener != null) {
    	listener.onDownloadStart();
      }
      URL urlHandler = new URL(url);
      URLConnection urlConnection = urlHandler.openConnection();
      urlConnection.connect();
      
      // Get file content length
      long contentLength = urlConnection.getContentLength();
      
      // getContentLength returns -1 when the server does not send a length, and that value is
      // passed on unchanged to the connect and progress callbacks.
      if (listener != null) {
    	listener.onDownloadConnect(contentLength);
      }
      
      // Download the file
      input = new BufferedInputStream(urlHandler.openStream());
      File outputFile = new File(outputPath);
      if (outputFile.exists())
    	  outputFile.delete();
      outputFile.createNewFile();
      
      output = new FileOutputStream(outputFile.getAbsolutePath());
      
      byte data[] = new byte[1024];
      int count;
      long total = 0;
      
      // The flag and interrupt are checked before each read, so a cancel takes effect within one
      // chunk; progress is reported before the chunk is written.
      while (!cancelled && !isInterrupted() && (count = input.read(data)) != -1) {
        total += count;
        
        if (listener != null) {
          listener.onDownloadProgress(total, contentLength);
        }
        
        output.write(data, 0, count);
      }

      output.flush();
      output.close();
      input.close();
      
      if (cancelled || isInterrupted()) {
        if (listener != null) {
          listener.onDownloadCancel();
        }
      }
      else {
        if (listener != null) {
          listener.onDownloadComplete(outputFile);
        }
      }
	}
	catch (IOException e) {
	  e.printStackTrace();
	  if (listener != null) {
		listener.onDownloadFail();
	  }
	}
	finally {
	  // A failed read or write leaves them open otherwise; closing a closed one again does nothing.
	  IOUtils.closeQuietly(output);
	  IOUtils.closeQuietly(input);
	}
  }
  
}
