package fi.selbenix.maggio.library.bookshelflist

internal data class ListAPIDataContainer(
    val listAPIData: ListAPIData,
    val rawData: String,
)
