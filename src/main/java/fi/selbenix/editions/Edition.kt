/*
 * Holds an edition's display, pricing, product and version data; the cover URL and version numbers
 * are internal to the module.
 */
package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.util.Date
import java.util.UUID

data class Edition(
    val id: UUID,
    val coverSize: IntSize,
    val title: String,
    val description: String?,
    val date: Date,
    val featuredUntil: Date?,
    val isFree: Boolean,
    val productTag: String,
    val productName: String,
    internal val coverUrl: String,
    internal val metadataVersion: Int,
    internal val packageVersion: Int,
) {
    /**
     * Keeps the text before the first slash: "org/daily" gives "org", and a tag without a slash is
     * returned whole.
     */
    val organizationTag: String = productTag.split("/")[0]
}
