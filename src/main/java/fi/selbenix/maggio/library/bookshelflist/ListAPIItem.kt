package fi.selbenix.maggio.library.bookshelflist

import kotlinx.serialization.Serializable

@Serializable
internal data class ListAPIItem(val id: String)
