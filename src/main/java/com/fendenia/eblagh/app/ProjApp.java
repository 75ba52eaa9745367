/*
 * Sets up the application process after the base class has initialised. It registers Crashlytics
 * with Fabric, configures the shared image loader with memory and disk caches, and compares the
 * installed version code with the one stored in Configuration. When the version code changes to 5,
 * all stored accounts are removed.
 */
package com.fendenia.eblagh.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;
import com.fendenia.app.FendeniaApplication;
import com.fendenia.eblagh.account.Accounts;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import io.fabric.sdk.android.Fabric;

public class ProjApp extends FendeniaApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());
        initImageLoader();
        checkInstalledVersion();
    }

    private void checkInstalledVersion() {
        try {
            // Flags of 0 request the basic package information, which includes versionCode.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // on the first start after updating to version code 5, stored accounts are removed
            if (packageInfo.versionCode != Configuration.getInstance().getLastInstalledVersion()) {
                if (packageInfo.versionCode == 5)
                    Accounts.getInstance().removeAllAccounts();
            }
            // Called on every start after the comparison above, whether or not the version
            // changed.
            Configuration.getInstance().updateLastInstalledVersion();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initImageLoader() {
        // Images are cached both in memory and on disk by default and decoded with power-of-two
        // subsampling.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .build();
        // The memory cache is 2 * 1024 * 1024 = 2,097,152 bytes. The disk cache is 50 * 1024 *
        // 1024 = 52,428,800 bytes, holding at most 100 files.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100)
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    public static class RequestExitApp {
    }
}
