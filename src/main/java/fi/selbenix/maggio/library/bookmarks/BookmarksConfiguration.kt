/*
 * Holds the Gson-mapped, possibly null bookmarks URL, and equality and hashing depend only on it.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

data class BookmarksConfiguration(
    @SerializedName("url")
    val url: String?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is BookmarksConfiguration)
            return false

        return this.url == other.url
    }

    override fun hashCode(): Int {
        // A null URL hashes to 0 through Kotlin's nullable hashCode.
        return url.hashCode()
    }
}
