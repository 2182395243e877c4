package fi.selbenix.maggio.reader.cache;

import fi.selbenix.common.Log;

/**
 * Represents a reference counted object and the count for it. The object is
 * reference counted so that we do not leak memory.
 */
public class ReferenceCount<T> {
    /**
     * Listener for reference count events. Once the reference count of an
     * object goes to 0, onFree gets called.
     */
    public interface ReferenceCountListener<T> {
        /**
         * Called when reference count goes to 0 to free the object.
         *
         * @param refCount this instance of ReferenceCount
         * @param t the object for which refCount goes to 0
         */
        public void onFree(ReferenceCount<T> refCount, T t);
    }

    /**
     * The object.
     */
    private final T mObject;

    /**
     * Reference count for the object.
     */
    private int mReferenceCount;

    /**
     * Listener for events
     */
    private final ReferenceCountListener<T> mReferenceCountListener;

    /**
     * Creates a new ReferenceCount object with the object set with the
     * reference count = 1.
     *
     * @param object object to reference count
     * @param listener listener for reference count events
     */
    public ReferenceCount(T object, ReferenceCountListener<T> listener) {
        mObject = object;
        mReferenceCountListener = listener;
        mReferenceCount = 1;
    }

    /**
     * Returns the object passed in the constructor. Do NOT keep a reference
     * to the object returned, but just temporarily get the instance, use it
     * for the issue at hand and de-reference it again.
     * <p>
     * <strong>Note:</strong> If the current reference count below is 0, an
     * IllegalStateException is thrown; this must never happen.
     *
     * @return the object
     */
    public T getObject() {
        if (getReferenceCount() == 0) {
            throw new IllegalStateException("reference count has reached 0");
        }

        return mObject;
    }

    /**
     * Returns the current reference count.
     *
     * @return int
     */
    public synchronized int getReferenceCount() {
        return mReferenceCount;
    }

    /**
     * Release call for the object. Must always be called when done with an
     * object returned from getObject. Note that if the reference count goes to
     * 0, onFree in the listener will be called!
     * <p>
     * <strong>Note:</strong> If the current reference count below is 0, an
     * IllegalStateException is thrown; this must never happen.
     */
    public synchronized void release() {
        if (mReferenceCount == 0) {
            throw new IllegalStateException("reference count is already 0");
        }

        --mReferenceCount;

        if (mReferenceCount == 0) {
            mReferenceCountListener.onFree(this, mObject);
        }

        Log.verbose("Reference count: " + mReferenceCount);
    }

    /**
     * Retains the object and increases the reference count.
     * <p>
     * <strong>Note:</strong> If the current reference count below is 0, an
     * IllegalStateException is thrown; this must never happen.
     */
    public synchronized void retain() {
        if (mReferenceCount == 0) {
            throw new IllegalStateException("reference count has already " +
                    "reached 0");
        }

        ++mReferenceCount;
        Log.verbose("Reference count: " + mReferenceCount);
    }
}
