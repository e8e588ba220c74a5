/*
 * Sets up the Universal Image Loader singleton at app start. Images are decoded as RGB_565, kept
 * on disk, and replaced by a bundled placeholder when loading fails. The disk cache lives in the
 * external cache directory when there is one, and otherwise in the internal cache.
 */
package jp.co.valvavio.util;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.lang.reflect.Method;

import jp.co.valvavio.R;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageOnFail(R.raw.noimage)
                .build();

        File extCacheDir = null;
        Method getExternalCacheDirMethod = null;
        try {
            // If the method is missing, getMethod throws and the reference stays null, so the
            // internal cache directory is used.
            getExternalCacheDirMethod = Context.class.getMethod("getExternalCacheDir");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (getExternalCacheDirMethod == null) {
            extCacheDir = getCacheDir();
        } else {
            try {
                extCacheDir = getExternalCacheDir();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Without shared storage (unmounted or unavailable) there is no external cache directory.
        if (extCacheDir == null) extCacheDir = getCacheDir();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .diskCache(new LimitedAgeDiskCache(extCacheDir, 604800L))
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        // Done in onCreate so the loader is configured before any activity uses it.
        ImageLoader.getInstance().init(config);
    }
}
