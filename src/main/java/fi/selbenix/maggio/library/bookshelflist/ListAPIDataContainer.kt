/*
 * Holds parsed ListAPIData together with a raw string as one value.
 */
package fi.selbenix.maggio.library.bookshelflist

data class ListAPIDataContainer(
    val listAPIData: ListAPIData,
    val rawData: String,
)
