package fi.selbenix.maggio.reader.cache;

import android.util.LruCache;

import fi.selbenix.common.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The ReferenceCountCache holds objects which have reference count. Objects
 * are kept in an LRU cache until they are evicted as overflow when new
 * objects exceed the capacity; evicted objects are then kept in a retained
 * set until their reference count drops to 0.
 * @param <T> the generic object type cached by this ReferenceCountCache
 */
public class ReferenceCountCache<T> {
    /**
     * Holds the objects contained in the lru cache.
     */
    private final LruCache<String, ReferenceCount<T>> mCache;

    /**
     * List of objects that have at least one retainer.
     */
    private final Set<ReferenceCount<T>> mRetainedObjects;

    /**
     * Creates a new reference count cache.
     * @param cacheSize the maximum total size of the cache, measured with sizeOf
     */
    public ReferenceCountCache(int cacheSize) {
        mRetainedObjects = Collections.synchronizedSet(new HashSet<ReferenceCount<T>>());

        mCache = new LruCache<String, ReferenceCount<T>>(cacheSize) {
            @Override
            public int sizeOf(String key, ReferenceCount<T> referenceCount) {
                return ReferenceCountCache.this.sizeOf(key, referenceCount);
            }

            @Override
            public void entryRemoved(boolean evicted, String key,
                    ReferenceCount<T> oldValue,
                    ReferenceCount<T> newValue) {
                synchronized (ReferenceCountCache.this) {
                    // LruCache is dropping the object; keep it in the
                    // retained set until its last retainer lets go, then
                    // release the cache's own reference.
                    mRetainedObjects.add(oldValue);
                    oldValue.release();
                }
            }
        };
    }

    /**
     * The object was freed, remove it from the retained objects. At this point
     * the object is ready to be garbage-collected.
     * @param referenceCount the reference count instance of the freed object
     * @param object the object freed
     */
    private void onFree(ReferenceCount<T> referenceCount, T object) {
        synchronized (this) {
            mRetainedObjects.remove(referenceCount);
            entryFreed(object);
            Log.verbose("Retained objects after free: " + mRetainedObjects.size());
        }
    }

    /**
     * An overridable entry freed interface. Called when an entry is freed by
     * the reference counting mechanism of ReferenceCountCache when all users
     * of the object have let go of the object.
     * @param object Object of the entry freed (has no more receipients).
     */
    public void entryFreed(T object) {
        // No-op by default
    }

    /**
     * Evict all cached objects and clear the retained objects.
     */
    public final void evictAll() {
        synchronized (this) {
            mCache.evictAll();

            // Objects are released by the listener of RefCounter as a result of
            // cache.evictAll(), just normal clearing can be performed.
            mRetainedObjects.clear();
        }
    }

    /**
     * Request an object by key. If the object is found from the cache, the
     * reference count of the returned object has been retained and must be
     * released when done with it. If the object is not found, null is
     * returned.
     * @param key key of the requested object.
     * @return ReferenceCount for the requested object or null
     */
    public final ReferenceCount<T> get(String key) {
        synchronized (this) {
            ReferenceCount<T> ret = mCache.get(key);

            if (ret != null) {
                ret.retain();
            }

            return ret;
        }
    }

    /**
     * Gets the cache hit count.
     * @return the cache hit count
     */
    public final synchronized int hitCount() {
        return mCache.hitCount();
    }

    /**
     * Gets the maximum size available for the cache.
     * @return the maximum size of the cache
     */
    public final synchronized int maxSize() {
        return mCache.maxSize();
    }

    /**
     * Gets the cache miss count.
     * @return the cache miss count
     */
    public final synchronized int missCount() {
        return mCache.missCount();
    }

    /**
     * Put something to the cache. The returned reference has been retained
     * for the caller and must be released when done with it.
     * @param key according to which the item will be stored
     * @param t object to store
     * @return the reference count instance for the stored object
     */
    public final ReferenceCount<T> put(String key, T t) {
        synchronized (this) {
            // The reference starts at 1 for the cache and is retained once
            // more for the caller.
            ReferenceCount<T> ref = new ReferenceCount<T>(t,
                    new ReferenceCount.ReferenceCountListener<T>() {
                        @Override
                        public void onFree(ReferenceCount<T> referenceCount, T object) {
                            ReferenceCountCache.this.onFree(referenceCount, object);
                        }
                    }
            );
            ref.retain();
            mCache.put(key, ref);
            return ref;
        }
    }

    /**
     * Get the size of the cache content.
     * @return size of the content
     */
    public final synchronized int size() {
        return mCache.size();
    }

    /**
     * Overridable resolution of size of objects in the cache for measuring the overflowed amount.
     * Default implementation returns 1 as the size.
     * @param key Key of the cache item.
     * @param referenceCount Object reference count for which the size needs to be measured.
     * @return size of the cached item in arbitrary units
     */
    public int sizeOf(String key, ReferenceCount<T> referenceCount) {
        return 1;
    }

    /**
     * Get a snapshot of the current content.
     * @return map of current content
     */
    public final synchronized Map<String, ReferenceCount<T>> snapshot() {
        return mCache.snapshot();
    }
}
