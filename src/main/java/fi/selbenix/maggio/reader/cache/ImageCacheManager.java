package fi.selbenix.maggio.reader.cache;

import android.util.SparseArray;

public class ImageCacheManager {
    /**
     * Caching for thumbnails.
     */
    public static final int CACHE_ID_THUMBNAILS = 1;

    /**
     * Caching for full size.
     */
    public static final int CACHE_ID_FULLSIZE = 2;

    /**
     * Initialize a bitmap cache using a percentage of the available memory.
     * @param cacheId cache ID
     * @param availMemRatio --> percentage of available memory used as a ratio 0 .. 1
     */
    public void setUpCache(int cacheId, float availMemRatio) {
        ImageCache.ImageCacheParams imageCacheParams = new ImageCache.ImageCacheParams();
        imageCacheParams.setMemCacheSizePercent(availMemRatio);
        setUpCache(cacheId, new ImageCache(imageCacheParams));
    }

    /**
     * Initialize a bitmap cache with the given ID, after which it can be
     * retrieved with a call to getCache.
     *
     * @param cacheId cache ID
     * @param imageCache cache to use
     */
    public void setUpCache(int cacheId, ImageCache imageCache) {
        ImageCache cache = mCaches.get(cacheId);

        if (cache != null) {
            throw new IllegalStateException("cache already exists: " + cacheId);
        }

        mCaches.put(cacheId, imageCache);
    }

    private SparseArray<ImageCache> mCaches;

    public ImageCacheManager(int initialCaches) {
        mCaches = new SparseArray<ImageCache>(initialCaches);
    }

    /**
     * Clear all caches.
     */
    public void clearAllCaches() {
        int numCaches = mCaches.size();

        for (int i = 0; i < numCaches; ++i) {
            ImageCache cache = mCaches.get(mCaches.keyAt(i));
            cache.clearCache();
        }
    }

    /**
     * Get the ImageCache registered with the given ID.
     *
     * @param cacheId cache ID
     * @return cache matching the cache ID
     */
    public ImageCache getCache(int cacheId) {
        ImageCache cache = mCaches.get(cacheId);

        if (cache == null) {
            throw new IllegalArgumentException("no such cache: " + cacheId);
        }

        return cache;
    }
}
