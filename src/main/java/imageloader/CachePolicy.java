package imageloader;

/**
 * NO_CACHE: do not take the image from memory; NO_STORE: do not keep it there. ImageLoader keeps
 * no memory cache, so both always hold.
 */
public enum CachePolicy { NO_CACHE, NO_STORE }
