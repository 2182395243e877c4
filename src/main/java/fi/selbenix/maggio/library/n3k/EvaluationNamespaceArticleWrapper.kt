/*
 * Lets expressions read a news article by name. The get method maps a fixed set of names to
 * article properties or to values it derives from them: a crop-centered image URL, a crop label, a
 * video aspect ratio, and wrappers for children and paywall access. Any other name falls through
 * to the article's rawValues map. The "raw" name returns a MapNamespace over those same raw
 * values, built lazily.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsImageCrop

class EvaluationNamespaceArticleWrapper(val article: NewsArticle) : EvaluationNamespace {
    init {
        if (article.rawValues == null) {
            Log.warn("Article `rawValues` is null")
        }
    }

    /**
     * Built on the first "raw" lookup and reused after that; it stays null when the article has no
     * rawValues, and the init block has already warned about that case.
     */
    private val rawValuesNamespace: MapNamespace? by lazy {
        article.rawValues?.let { rawValues ->
            MapNamespace(rawValues)
        }
    }

    override operator fun get(name: String): Any? {
        return when (name) {
            "title" -> article.title
            "date" -> article.date
            "kicker" -> article.kicker
            "lead" -> article.headlineSummary
            "summary" -> article.headlineSummary
            "publisherID" -> article.publisherId
            "byline" -> article.byline

            "collection_header_icon_asset" -> article.collectionIconAsset
            "collection_header_title" -> article.collectionTitle
            "collection_header_subtitle" -> article.collectionSubtitle

            "list_layout_style" -> article.layoutStyle
            "list_group_title" -> article.listGroupTitle

            "image_url" -> article.thumbnailCrop?.let { thumbnailCrop ->
                article.listImageUrl?.let { listImageUrl ->
                    if (article.useRawListImageUrl != true) {
                        // Reached only when both thumbnailCrop and listImageUrl exist and
                        // useRawListImageUrl is false or null. When the crop is missing, the elvis
                        // below falls back to the plain listImageUrl.
                        ScaledImageUrlProvider.centeredImageUrl(listImageUrl, thumbnailCrop.centerX, thumbnailCrop.centerY)
                    } else {
                        listImageUrl
                    }
                }
            } ?: article.listImageUrl
            "image_width" -> article.imageWidth
            "image_height" -> article.imageHeight
            "image_crop" -> when (article.imageCrop) {
                // An article with no crop reports "none" rather than null, so expressions always
                // get a string here.
                null -> "none"
                NewsImageCrop.CIRCLE -> "circle"
            }

            "status_label" -> article.statusLabel
            "status_label_color" -> article.statusLabelColor()

            "video_aspect_ratio", "videoAspectRatio" -> {
                val videoWidth = article.rawValues?.get("video_width")
                val videoHeight = article.rawValues?.get("video_height")
                // Both raw dimensions must be present, and they are used as Float values. For
                // example, 1280 and 720 give about 1.78.
                if (videoWidth != null && videoHeight != null) {
                    (videoWidth as Float) / (videoHeight as Float)
                } else {
                    // If either dimension is missing, the ratio is 16:9, returned as a Double.
                    16.0 / 9.0
                }
            }

            "video_width", "videoWidth" -> article.rawValues?.get("video_width")
            "video_height", "videoHeight" -> article.rawValues?.get("video_height")
            "video_url", "videoURL" -> article.rawValues?.get("video_url")

            "raw" -> rawValuesNamespace

            "children" -> article.children?.map { EvaluationNamespaceArticleWrapper(it) } ?: emptyList<EvaluationNamespaceArticleWrapper>()

            "metered_paywall" -> EvaluationNamespaceMeteredPaywallAccessWrapper(article.meteredPaywallAccessType)
            else -> article.rawValues?.get(name)
        }
    }
}
