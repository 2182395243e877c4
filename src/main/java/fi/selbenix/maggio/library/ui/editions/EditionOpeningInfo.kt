/*
 * Describes which edition to open and at which page, either by identifier or by title plus product
 * tag. It is built from a Bundle's string and int entries or from a parsed universal link result.
 * Being Parcelable, it can itself be stored in a Bundle or Intent.
 */
package fi.selbenix.maggio.library.ui.editions

import android.os.Bundle
import android.os.Parcelable

import fi.selbenix.maggio.library.util.UniversalLinkParserResult

import kotlinx.parcelize.Parcelize

sealed class EditionOpeningInfo: Parcelable {
    @Parcelize
    data class Id(
        val id: String,
        override val page: Int
    ): EditionOpeningInfo()

    @Parcelize
    data class Title(
        val title: String,
        val productTag: String,
        override val page: Int
    ): EditionOpeningInfo()

    abstract val page: Int

    companion object {
        fun fromBundle(bundle: Bundle): EditionOpeningInfo? {
            // The identifier key takes priority over the title key. A Bundle with neither key
            // yields null, and so does a title without a product tag.
            return if (bundle.getString("issue-guid") != null) {
                val guid = bundle.getString("issue-guid") ?: return null
                // getInt returns 0 when the page key is absent, so a missing page means page 0.
                val page = bundle.getInt("issue-page")
                Id(guid, page)
            } else if (bundle.getString("issue-title") != null) {
                val title = bundle.getString("issue-title") ?: return null
                val productTag = bundle.getString("issue-product-tag") ?: return null
                val page = bundle.getInt("issue-page")
                Title(title, productTag, page)
            } else {
                null
            }
        }

        /**
         * The when has no else branch yet covers both edition link kinds, so every result maps to
         * a value.
         */
        fun fromUniversalLinkResult(result: UniversalLinkParserResult.Edition): EditionOpeningInfo {
            return when (result) {
                is UniversalLinkParserResult.Edition.Id -> Id(result.id, result.page)
                is UniversalLinkParserResult.Edition.Title ->  Title(result.title, result.productTag, result.page)
            }
        }
    }


}
