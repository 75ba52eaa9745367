package com.fendenia.eblagh;

import com.fendenia.eblagh.app.ProjApp;

/**
 * ProjApp as a fresh process starts it: Robolectric keeps static state from one test to the next,
 * so the app's singletons are dropped first.
 */
public class FreshProjApp extends ProjApp {
    @Override
    public void onCreate() {
        try {
            TestSupport.resetSingletons();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.onCreate();
    }
}
