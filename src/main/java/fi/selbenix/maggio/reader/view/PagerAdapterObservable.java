/*
 * Broadcasts pager adapter events to every registered PagerAdapterObserver. Each notify method
 * walks the inherited mObservers list in registration order, on the calling thread, and invokes
 * the matching callback.
 */
package fi.selbenix.maggio.reader.view;

import android.database.Observable;

public class PagerAdapterObservable extends Observable<PagerAdapterObserver> {

    /**
     * Registration and removal come from android.database.Observable, which rejects null and
     * duplicate observers. With no observers registered, each notify call does nothing.
     */
    public void notifyChanged() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onChanged();
        }
    }

    public void notifyInvalidated() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onInvalidated();
        }
    }

    public void notifyPageWidthChanged(int pageIndex) {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onPageWidthChanged(pageIndex);
        }
    }

    public void notifyPageWidthsChanged() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onPageWidthsChanged();
        }
    }

    public void notifyRemovedPageStopAtIndex(int i) {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onRemovedPageStopAtIndex(i);
        }
    }

    public void notifyScrollStopsChanged() {
        for (PagerAdapterObserver observer : mObservers) {
            observer.onScrollStopsChanged();
        }
    }
}
