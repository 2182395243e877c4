package fi.selbenix.maggio.reader.cache;

import fi.selbenix.maggio.reader.rendering.TiledBitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Implementation of the image cache. Caches TiledBitmap instances in a
 * reference counted memory cache.
 */
public class ImageCache {

    /**
     * Are we logging stats?
     */
    public static final boolean LOG_STATS = true;

    private static final int DEFAULT_CACHE_SIZE = 1024 * 1024 * 5; // 5MB

    private final ImageCacheParams mCacheParams;

    /**
     * Provides reference count handling.
     */
    private final ReferenceCountCache<TiledBitmap> mMemoryCache;

    /**
     * Used to record cache usage statistics, if enabled.
     */
    private Stats mStats;

    /**
     * Creating a new ImageCache object using the specified parameters.
     *
     * @param cacheParams The cache parameters to use to initialize the cache
     */
    public ImageCache(ImageCacheParams cacheParams) {
        mCacheParams = cacheParams;

        mMemoryCache = new ReferenceCountCache<TiledBitmap>(mCacheParams.memCacheSize) {
            @Override
            public int sizeOf(String key, ReferenceCount<TiledBitmap> referenceCount) {
                return referenceCount.getObject().sizeOf();
            }
        };

    }

    /**
     * Adds a bitmap to the memory cache. Returns null if the key or the data
     * is null.
     *
     * @param data
     *            TiledBitmap to store in memory
     * @param key
     *            Unique identifier for which item to get
     *
     * @return new reference which should be closed when discarded
     */
    public ReferenceCount<TiledBitmap> addBitmapToCache(String key, TiledBitmap data) {
        // Add to memory cache
        if (key != null && null != data) {
            return mMemoryCache.put(key, data);
        }

        return null;
    }

    /**
     * Clear the memory cache associated with this ImageCache object.
     */
    public void clearCache() {
        mMemoryCache.evictAll();
    }

    /**
     * Dump diagnostic information to String.
     *
     * @return dump information
     */
    public String dumpToString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ImageCache");
        builder.append("@");
        builder.append(Integer.toHexString(super.hashCode()));
        builder.append("{ mMemoryCache.size: ");
        builder.append(mMemoryCache.size());
        builder.append("}");

        return builder.toString();
    }

    /**
     * Get from memory cache.
     *
     * @param data
     *            Unique identifier for which item to get.
     *
     * @return reference which should be reference counted to release the object
     *         when done
     */
    public ReferenceCount<TiledBitmap> getBitmapFromMemCache(String data) {
        return mMemoryCache.get(data);
    }

    /**
     * Get statistics of this cache, created lazily on first access.
     *
     * @return stats
     */
    public Stats getStats() {
        if (mStats == null) {
            mStats = new Stats();
        }

        return mStats;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("ImageCache");
        builder.append("@");
        builder.append(Integer.toHexString(super.hashCode()));
        builder.append("{ mMemoryCache.size: ");
        builder.append(mMemoryCache.size());
        builder.append("}");

        return builder.toString();
    }

    /**
     * Encapsulates image cache statistics.
     */
    public class Stats {
        /**
         * Accommodates info for different bitmap sizes; key is "(Width)x(Height)".
         */
        private final HashMap<String, StatsEntry> mStatsMap;

        /**
         * Used for building the map keys.
         */
        private final StringBuilder mBuilder;

        /**
         * Creates a new Stats instance.
         */
        public Stats() {
            mStatsMap = new HashMap<String, StatsEntry>();
            mBuilder = new StringBuilder();
        }

        /**
         * Used for dumping stats to String.
         *
         * @return all stats
         */
        public String dumpToString() {
            StringBuilder builder = new StringBuilder();

            // Append global stats
            builder.append("Stats, memory hits/misses: ");
            builder.append(mMemoryCache.hitCount());
            builder.append("/");
            builder.append(mMemoryCache.missCount());
            builder.append(", memory alloc/max/%: ");
            builder.append(mMemoryCache.size() / 1024.0f);
            builder.append("/");
            builder.append(mMemoryCache.maxSize() / 1024.0f);
            builder.append("/");
            builder.append((int)(((float)mMemoryCache.size() / (float)mMemoryCache.maxSize()) * 100.0f));

            // Append per-entry stats
            for (Map.Entry<String, StatsEntry> entry : mStatsMap.entrySet()) {
                StatsEntry statsEntry = entry.getValue();

                builder.append(", {");
                builder.append(entry.getKey());
                builder.append(", decoded: ");
                builder.append(statsEntry.numDecoded);
                builder.append(", reuse try/actual: ");
                builder.append(statsEntry.numReused);
                builder.append("/");
                builder.append(statsEntry.numReuseFound);
                builder.append("}");
            }

            return builder.toString();
        }

        /**
         * Returns a modifiable StatsEntry for the requested dimensions.
         *
         * @param w width
         * @param h height
         *
         * @return stats entry that matches the requested dimensions
         */
        public StatsEntry get(int w, int h) {
            mBuilder.setLength(0);

            String key = mBuilder.append(w).append('x').append(h).toString();
            StatsEntry entry = mStatsMap.get(key);

            if (entry == null) {
                entry = new StatsEntry();
                mStatsMap.put(key, entry);
            }

            return entry;
        }

        /**
         * Utility function for logging statistics of image cache hits.
         *
         * @param w width
         * @param h height
         * @param didDecode was the bitmap decoded
         * @param didReuse was reuse attempted
         * @param wasCacheHit was it a cache hit
         * @param wasReuseFound was a reusable object found
         */
        public void log(int w, int h, Boolean didDecode, Boolean didReuse, Boolean wasCacheHit, Boolean wasReuseFound) {
            StatsEntry stats = get(w, h);

            if (Boolean.TRUE.equals(didDecode)) {
                stats.numDecoded++;
            }

            if (Boolean.TRUE.equals(didReuse)) {
                stats.numReused++;
            }

            if (Boolean.TRUE.equals(wasCacheHit)) {
                stats.numCacheHit++;
            }

            if (Boolean.TRUE.equals(wasReuseFound)) {
                stats.numReuseFound++;
            }
        }

        /**
         * Per size statistics.
         */
        public class StatsEntry {
            /**
             * Number of cache hits.
             */
            public long numCacheHit;

            /**
             * Number of bitmaps decoded from the file.
             */
            public long numDecoded;

            /**
             * Number of reuse attempts.
             */
            public long numReused;

            /**
             * Number of times a reuse object was found.
             */
            public long numReuseFound;
        }
    }

    /**
     * A holder class that contains cache parameters.
     */
    public static class ImageCacheParams {
        /**
         * Sets memory cache size as a percentage of the app's max memory.
         * 
         * @param percent
         *            Ratio of app's memory to use (0.01 - 0.8 allowed)
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - " +
                        "percent must be " +
                        "between 0.01 " +
                        "and 0.8 " +
                        "(inclusive)");
            }

            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory());
        }

        /**
         * The maximum number of bytes that should be used for the memory cache,
         * defaults to 5MB.
         */
        public int memCacheSize = DEFAULT_CACHE_SIZE;
    }
}
