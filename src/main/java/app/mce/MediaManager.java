/*
 * Builds the shared image cache from an SdkConfiguration. initialize first logs which tiers are
 * enabled, then adds an in-memory entry and then a file entry to the static PendingEntries, each
 * only when its flag is set. Each entry is sized by converting the configured megabytes to bytes.
 */
package app.mce;

import android.content.Context;

import app.cache.FileImageCache;
import app.cache.MemoryImageCache;
import app.cache.PendingEntries;
import app.log.Logger;

/**
 * Central class for app media caching.
 */
public class MediaManager {
    private static final PendingEntries cache = new PendingEntries();

    /**
     * Initialize the media cache.
     *
     * @param context application context
     */
    static void initialize(Context context, SdkConfiguration configuration) {
        Logger.debug("MediaManager", "Initializing media cache:" +
                (configuration.isUseInMemoryImageCache() ? " [" + configuration.getInMemoryImageCacheCapacityInMB() + "MB memory cache]" : "") +
                (configuration.isUseFileImageCache() ? " [" + configuration.getFileImageCacheCapacityInMB() + "MB file cache]" : ""), "Notif");
        if (configuration.isUseInMemoryImageCache()) {
            // Int arithmetic, so the default 20 MB becomes 20 * 1024 * 1024 = 20,971,520 bytes.
            cache.addEntry(new MemoryImageCache(configuration.getInMemoryImageCacheCapacityInMB() * 1024 * 1024));
        }
        if (configuration.isUseFileImageCache()) {
            // The long literals make this product long, so the default 100 MB becomes 104,857,600
            // bytes.
            cache.addEntry(new FileImageCache(context, configuration.getFileImageCacheCapacityInMB() * 1024L * 1024L));
        }
    }
}
