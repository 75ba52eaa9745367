/*
 * Keeps the application context from onCreate in a static field; getContext returns null before
 * then.
 */
package com.fendenia.app;

import android.app.Application;
import android.content.Context;

public class FendeniaApplication extends Application {

  private static Context context;
  
  @Override
  public void onCreate() {
    super.onCreate();
    context = getApplicationContext();
  }
  
  public static Context getContext() {
    return context;
  }
  
}
