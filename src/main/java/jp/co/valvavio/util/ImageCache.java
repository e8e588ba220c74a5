package jp.co.valvavio.util;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Process-wide map from URL to a softly held Bitmap, so the garbage collector may drop images
 * under memory pressure.
 */
public class ImageCache {
    private static HashMap<String, SoftReference<Bitmap>> cache = new HashMap<>();

    public static Bitmap getImage(String url) {
        SoftReference<Bitmap> refer = cache.get(url);
        if(refer != null) {
            // Null if the bitmap was collected.
            return refer.get();
        }
        return null;
    }

    public static void setImage(String url, Bitmap bitmap) {
        cache.put(url, new SoftReference<Bitmap>(bitmap));
    }
}
