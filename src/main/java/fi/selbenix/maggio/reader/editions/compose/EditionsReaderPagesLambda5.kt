/*
 * Bundles two captured values with a selector fixed at construction into one single-argument
 * function, and forwards each call and its argument to one of two handlers.
 */
package fi.selbenix.maggio.reader.editions.compose

import androidx.compose.ui.layout.Placeable.PlacementScope

import fi.selbenix.editions.internal.EditionCoverProviderImpl

import java.util.LinkedHashMap

// Shared lambda class: classId 0 places the swiper items, any other id handles a failed cover fetch.
class EditionsReaderPagesLambda5(
    val first: Any?,
    val classId: Int,
    val second: Any?
) : (Any?) -> Any? {

    override fun invoke(argument: Any?): Any? {
        // Arguments are cast only when invoked, so values that do not match the types the chosen
        // branch expects fail with ClassCastException here, not at construction.
        return when (classId) {
            0 -> placeSwiperItems(
                first as LinkedHashMap<*, *>,
                second as EditionsReaderPagesSate,
                argument as PlacementScope
            )
            else -> EditionCoverProviderImpl.onCoverBytesFailed(
                first,
                second as Function2<*, *, *>,
                argument as Throwable
            )
        }
    }
}
