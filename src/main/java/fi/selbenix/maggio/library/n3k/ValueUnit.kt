/*
 * A number paired with its SizeUnit, which ValueScaler.scale consumes.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueUnit(
    val value: Double,
    val unit: SizeUnit,
)
