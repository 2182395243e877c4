/*
 * Maps a Gson bookmark of one page in an issue. Equality uses only the issue UUID and page number,
 * so two bookmarks of the same page with different descriptions or thumbnails count as the same.
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName
import java.net.URL

data class Bookmark(
    @SerializedName("description")
    val description: String,

    @SerializedName("issue_uuid")
    val issueUuid: String,

    @SerializedName("page_number")
    val pageNumber: Int,

    @SerializedName("thumbnail_url")
    val thumbnailUrl: URL?
) {
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (other !is Bookmark) return false
        return this.issueUuid == other.issueUuid && this.pageNumber == other.pageNumber
    }

    // Only the fields compared in equals take part, so equal bookmarks hash alike
    override fun hashCode(): Int {
        var result = issueUuid.hashCode()
        result = 31 * result + pageNumber
        return result
    }
}
