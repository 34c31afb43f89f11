/*
 * Holds bitmaps by string key in a map, with an LruOrder of recent keys and a size counter bounded
 * by the maxSize passed to the constructor.
 */
package app.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class MemoryImageCache implements ImageCache {
    private Map<String, Bitmap> bitmaps = null;

    private LruOrder<String> recentKeys = null;

    private int size = 0;
    private int maxSize = 0;

    public MemoryImageCache(int maxSize) {
        bitmaps = new HashMap<>();
        recentKeys = new LruOrder<>();
        size = 0;
        this.maxSize = maxSize;
    }

}
