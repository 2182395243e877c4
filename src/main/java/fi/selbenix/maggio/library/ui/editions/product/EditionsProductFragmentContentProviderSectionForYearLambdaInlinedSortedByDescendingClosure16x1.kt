/*
 * Orders editions newest first by comparing the second date to the first; each element must be an
 * Edition.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.editions.Edition
import java.util.Comparator

public class EditionsProductFragmentContentProviderSectionForYearLambdaInlinedSortedByDescendingClosure16x1<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as Edition).date, (o1 as Edition).date)
}
