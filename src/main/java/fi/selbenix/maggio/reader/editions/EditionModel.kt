/*
 * Turns a Maggio issue presentation into the editions reader model. The model holds an ordered
 * list of spreads (two-page spreads, lone cover or back pages, and ad slots) and a flat edition
 * with the pages and table-of-contents articles. presentationInfoToEditionsReaderModel walks the
 * issue's spreads in order and builds each Page from its portrait orientation, with absolute file
 * locations from orientationToEditionPageFilePaths. It then flattens the spreads into the page
 * list that issueToEdition attaches to the copied issue metadata. Page numbers come from one
 * running counter that advances only for real pages, so ad slots take no number.
 */
package fi.selbenix.maggio.reader.editions

import androidx.compose.ui.unit.IntSize
import fi.selbenix.common.Orientation
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.model.PageOrientation
import fi.selbenix.maggio.reader.model.view.IssueViewModel
import java.io.File
import java.util.UUID

/**
 * Copies the issue's identity, naming, ad slot and zoom limit as they are, and attaches the pages
 * and articles the caller has already built. Page and article order is kept exactly as passed.
 */
fun issueToEdition(issue: IssueViewModel, pages: List<Page>, articles: List<LegacyArticle>): LegacyEdition {
    return LegacyEdition(
        id = issue.id,
        title = issue.title,
        productName = issue.productName,
        productTag = issue.productTag,
        pages = pages,
        adSlotName = issue.adSlotName,
        articles = articles,
        maxZoomFactor = issue.issue.maximumZoomFactor,
    )
}

/**
 * Resolves each relative file reference of one page orientation against the issue's base directory
 * into absolute paths. The page must belong to an issue, since the non-null assertion throws
 * otherwise. When the issue has no common bitmap store path, commonBitmapPath falls back to the
 * base directory itself.
 */
private fun orientationToEditionPageFilePaths(orientation: PageOrientation): EditionPageFilePaths {
    val fileReference = orientation.pageFileReference
    val basePath: File = orientation.page.issue!!.issueBasePath
    val mdfAbsolutePath = File(basePath, fileReference.mdfPath).absolutePath
    // Only the first thumbnail is used. If the list is empty or its reference or path is null,
    // this throws, which aborts the whole conversion in the caller.
    val thumbnailRelativePath = orientation.thumbnails.firstOrNull()?.fileReference?.filePath
        ?: throw IllegalStateException("Thumbnail path not found")

    return EditionPageFilePaths(
        basePath = basePath.absolutePath,
        thumbnailPath = File(basePath, thumbnailRelativePath).absolutePath,
        mdfPath = mdfAbsolutePath,
        bitmapStorePath = File(basePath, fileReference.bitmapStorePath).absolutePath,
        textStorePath = File(basePath, fileReference.textStorePath).absolutePath,
        contentDataPath = File(basePath, fileReference.contentDataPath).absolutePath,
        commonBitmapPath = orientation.page.issue!!.commonBitmapStorePath?.let { File(basePath, it).absolutePath } ?: basePath.absolutePath
    )
}

/**
 * Builds the spread list in issue order, then derives the flat page list and the article list from
 * it. Malformed page GUIDs make UUID.fromString throw IllegalArgumentException, failing the whole
 * conversion.
 */
fun presentationInfoToEditionsReaderModel(info: Maggio.IssuePresentationInfo): EditionsReaderModel {
    val issue = info.issue
    val spreads = issue.spreads
    val editionsSpreads = mutableListOf<EditionsSpreadModel>()
    // One-based running page number shared by all branches, raised just before each Page is built.
    // For example, cover, spread, ad, spread gives numbers 1, then 2 and 3, then nothing, then 4
    // and 5.
    var pageCounter = 0

    for (spreadView in spreads) {
        val leftPageModel = spreadView.leftPage
        val rightPageModel = spreadView.rightPage

        // Branch order matters. A spread with both pages is always a Spread, even if flagged as an
        // ad. The ad check comes before the single-page cases, so a lone page marked as an ad
        // becomes an Ad rather than a Cover or Back. A null result drops the spread.
        val editionsSpread: EditionsSpreadModel? = when {
            leftPageModel != null && rightPageModel != null -> {
                // Only the portrait orientation is read; any landscape data is ignored here.
                val leftOrientation = leftPageModel.getPageOrientation(Orientation.PORTRAIT)
                val rightOrientation = rightPageModel.getPageOrientation(Orientation.PORTRAIT)

                val leftPageSize = leftOrientation.pageSize
                val rightPageSize = rightOrientation.pageSize
                // A missing original size becomes IntSize(0, 0). Sizes are truncated by toInt, so
                // a width of 612.9 becomes 612.
                val leftOriginalSize = leftOrientation.originalPageSize
                val rightOriginalSize = rightOrientation.originalPageSize

                // The left page is numbered first, so it always gets the lower number of the pair.
                pageCounter++
                val leftPage = Page(
                    id = UUID.fromString(leftPageModel.guid),
                    pageNumber = pageCounter,
                    title = leftPageModel.title,
                    kicker = leftPageModel.kicker,
                    analyticsId = leftPageModel.analyticsID,
                    size = IntSize(leftPageSize.width.toInt(), leftPageSize.height.toInt()),
                    originalSize = IntSize(leftOriginalSize?.width?.toInt() ?: 0, leftOriginalSize?.height?.toInt() ?: 0),
                    paths = orientationToEditionPageFilePaths(leftOrientation),
                    noAdsAfter = leftPageModel.page.isNoAdsAfter,
                    crosswordsModel = leftOrientation.crosswords,
                    links = leftOrientation.links?.map { EditionsLink.fromLegacyLink(leftPageModel.guid, it) }
                )

                pageCounter++
                val rightPage = Page(
                    id = UUID.fromString(rightPageModel.guid),
                    pageNumber = pageCounter,
                    title = rightPageModel.title,
                    kicker = rightPageModel.kicker,
                    analyticsId = rightPageModel.analyticsID,
                    size = IntSize(rightPageSize.width.toInt(), rightPageSize.height.toInt()),
                    originalSize = IntSize(rightOriginalSize?.width?.toInt() ?: 0, rightOriginalSize?.height?.toInt() ?: 0),
                    paths = orientationToEditionPageFilePaths(rightOrientation),
                    noAdsAfter = rightPageModel.page.isNoAdsAfter,
                    crosswordsModel = rightOrientation.crosswords,
                    links = rightOrientation.links?.map { EditionsLink.fromLegacyLink(rightPageModel.guid, it) }
                )
                EditionsSpreadModel.Spread(leftPage, rightPage)
            }
            spreadView.firstPage.isAdPage -> {
                val adId = spreadView.firstPage.adID
                val slotAdFlight = spreadView.firstPage.slotAdFlight
                // An ad needs at least an ad id or a slot flight. With neither, the slot is
                // dropped entirely and no page number is used.
                if (adId != null || slotAdFlight != null) {
                    val editionsAd = EditionsAd.Static(
                        adId,
                        issue.adsContainerPath,
                        slotAdFlight
                    )
                    EditionsSpreadModel.Ad(editionsAd)
                } else {
                    null
                }
            }
            // Reached only when the right page is null and the spread is not an ad page.
            leftPageModel != null -> {
                val leftOrientation = leftPageModel.getPageOrientation(Orientation.PORTRAIT)
                val leftPageSize = leftOrientation.pageSize
                val leftOriginalSize = leftOrientation.originalPageSize

                pageCounter++
                val singlePage = Page(
                    id = UUID.fromString(leftPageModel.guid),
                    pageNumber = pageCounter,
                    title = leftPageModel.title,
                    kicker = leftPageModel.kicker,
                    analyticsId = leftPageModel.analyticsID,
                    size = IntSize(leftPageSize.width.toInt(), leftPageSize.height.toInt()),
                    originalSize = IntSize(leftOriginalSize?.width?.toInt() ?: 0, leftOriginalSize?.height?.toInt() ?: 0),
                    paths = orientationToEditionPageFilePaths(leftOrientation),
                    noAdsAfter = leftPageModel.page.isNoAdsAfter,
                    crosswordsModel = leftOrientation.crosswords,
                    links = leftOrientation.links?.map { EditionsLink.fromLegacyLink(leftPageModel.guid, it) }
                )
                // A lone left page is the back cover
                EditionsSpreadModel.Back(singlePage)
            }
            // Reached only when the left page is null and the spread is not an ad page.
            rightPageModel != null -> {
                val rightOrientation = rightPageModel.getPageOrientation(Orientation.PORTRAIT)
                val rightPageSize = rightOrientation.pageSize
                val rightOriginalSize = rightOrientation.originalPageSize

                pageCounter++
                val singlePage = Page(
                    id = UUID.fromString(rightPageModel.guid),
                    pageNumber = pageCounter,
                    title = rightPageModel.title,
                    kicker = rightPageModel.kicker,
                    analyticsId = rightPageModel.analyticsID,
                    size = IntSize(rightPageSize.width.toInt(), rightPageSize.height.toInt()),
                    originalSize = IntSize(rightOriginalSize?.width?.toInt() ?: 0, rightOriginalSize?.height?.toInt() ?: 0),
                    paths = orientationToEditionPageFilePaths(rightOrientation),
                    noAdsAfter = rightPageModel.page.isNoAdsAfter,
                    crosswordsModel = rightOrientation.crosswords,
                    links = rightOrientation.links?.map { EditionsLink.fromLegacyLink(rightPageModel.guid, it) }
                )
                // A lone right page is the front cover
                EditionsSpreadModel.Cover(singlePage)
            }
            else -> null
        }
        // Skipped spreads leave no gap in the list.
        editionsSpread?.let { editionsSpreads.add(it) }
    }

    // Pages are flattened in spread order and ads add nothing. Because numbers are assigned in the
    // same order, a page at index i has pageNumber i + 1.
    val allPages = editionsSpreads.flatMap { spread ->
        when (spread) {
            is EditionsSpreadModel.Cover -> listOf(spread.page)
            is EditionsSpreadModel.Back -> listOf(spread.page)
            is EditionsSpreadModel.Spread -> listOf(spread.left, spread.right)
            is EditionsSpreadModel.Ad -> emptyList()
        }
    }

    // Article page ids parse the same GUIDs as Page ids, so they can be matched against Page.id.
    // The displayed number converts the zero-based indexInIssue to one-based text, so index 4
    // becomes "5"; it does not use pageCounter.
    val articles = issue.articlesForToc.map { articleView ->
        LegacyArticle(
            title = articleView.title,
            author = articleView.author,
            kicker = articleView.kicker,
            shortDescription = articleView.shortDescription,
            pagesIds = articleView.pages.map { UUID.fromString(it.guid) },
            pageNumber = (articleView.firstPage.indexInIssue + 1).toString()
        )
    }

    val edition = issueToEdition(
        issue,
        allPages,
        articles
    )

    // The spread list returned alongside the edition still contains the Ad entries that allPages
    // left out.
    return EditionsReaderModel(edition, editionsSpreads)
}
