package app.cache;

/**
 * Common type of the memory and file image caches.
 */
public interface ImageCache {
}
