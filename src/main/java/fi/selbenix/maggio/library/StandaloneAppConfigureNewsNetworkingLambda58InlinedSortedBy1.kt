/*
 * Sorts URLs by their string form, so the order is lexicographic. Any element that is not a URL
 * throws ClassCastException.
 */
package fi.selbenix.maggio.library

import java.net.URL

public final class `StandaloneApp$configureNewsNetworking$lambda$58$$inlined$sortedBy$1`<T> : Comparator<T> {
    public final override fun compare(t: T, t1: T): Int {
        return compareValues((t as URL).toString(), (t1 as URL).toString());
    }
}
