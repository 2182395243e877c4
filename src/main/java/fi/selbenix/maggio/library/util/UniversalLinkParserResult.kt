package fi.selbenix.maggio.library.util

import android.net.Uri
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.net.URL

/**
 * What the app config's universal link parser script found in a link.
 */
sealed class UniversalLinkParserResult {
    data class Article(val id: String) : UniversalLinkParserResult()

    data class SectionFront(val tabId: String) : UniversalLinkParserResult()

    /**
     * A section front given by its path (relative to the section base URL) and query parameters.
     */
    @Parcelize
    data class SectionFrontUrl(val path: String, val params: Map<String, String>) : UniversalLinkParserResult(), Parcelable {
        fun urlWithBase(baseUrl: String): String {
            val builder = Uri.parse(URL(URL(baseUrl), path).toString()).buildUpon()
            params.forEach { (key, value) -> builder.appendQueryParameter(key, value) }
            return builder.build().toString()
        }
    }

    sealed class Edition : UniversalLinkParserResult() {
        data class Id(val id: String, val page: Int) : Edition()

        data class Title(val title: String, val productTag: String, val page: Int) : Edition()
    }

    data class SectionAsset(val name: String) : UniversalLinkParserResult()

    object None : UniversalLinkParserResult()
}
