/*
 * Callback set for PagerAdapterObservable. A subclass must implement every event, and each is
 * invoked once per matching notify call.
 */
package fi.selbenix.maggio.reader.view;

public abstract class PagerAdapterObserver {

    public abstract void onChanged();
    public abstract void onInvalidated();
    public abstract void onPageWidthChanged(int pageIndex);
    public abstract void onPageWidthsChanged();
    public abstract void onRemovedPageStopAtIndex(int i);
    public abstract void onScrollStopsChanged();
}
