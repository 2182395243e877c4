package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsItem

public class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sharedState: SharedState,
    val sizeCalculator: SizeCalculator,
) {
    val accessedStateKeys: Set<String>
        get() = sharedState.accessedKeys

    fun process(items: List<NewsItem>, layoutSpec: LayoutSpecification): PlacementOutput =
        process(
            itemInfos = itemInfos(items = items, layouter = screenLayouter),
            layoutSpec = layoutSpec
        )

    private fun process(itemInfos: List<ItemInfo>, layoutSpec: LayoutSpecification, modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty): PlacementOutput {
        val displayItems: List<SizedItem> = sizeCalculator.displayItems(
            itemInfos = itemInfos,
            layoutModifiers = modifiers
        )

        val columnPositioned: List<ColumnPositionedItem> = columnCalc.position(displayItems)

        val layoutModifiers = layoutSpec.layoutModifiers

        val omitPlaceholderForConsecutivePlaceholders = layoutModifiers.removeAdjacentPlaceholderImages
        if (omitPlaceholderForConsecutivePlaceholders != null && modifiers.containsOmitPlaceholder == false) {
            val omitAdjacentModifiers = makeOmitAdjacentModifiers(
                modifier = omitPlaceholderForConsecutivePlaceholders,
                rawPositioned = columnPositioned
            )
            if (omitAdjacentModifiers.isNotEmpty()) {
                return process(
                    itemInfos = itemInfos,
                    layoutSpec = layoutSpec,
                    modifiers = modifiers.adding(modifiers = omitAdjacentModifiers)
                )
            }
        }

        val placementOutput: PlacementOutput = placementCalculator.position(items = columnPositioned)

        if (modifiers.containsForceHeight == false) {
            val forceHeightForCarouselPositionedArticles = if (layoutModifiers.forceUniformHeightInCarousel) placementOutput.rows.findCarousels().makeForceHeightModifiers() else listOf()

            val articleLayoutsToForceHeight = layoutModifiers.forceUniformHeight
            val forceHeightForLayoutVariantArticles = articleLayoutsToForceHeight.map { layoutSpecModifier ->
                // Rows whose first article doesn't match the group's style are left out
                placementOutput.rows.mapNotNull { positionedDisplayItems ->
                    val articles = positionedDisplayItems.mapNotNull { it.article }
                    val article = articles.firstOrNull()?.articleItem?.articleInfo?.article
                    val shouldForceHeight = article != null &&
                        article.layoutStyle == layoutSpecModifier.listLayoutStyle &&
                        (layoutSpecModifier.requireCollection == false || article.collectionTitle != null)
                    if (shouldForceHeight) {
                        articles
                    } else {
                        null
                    }
                }
            }.flatMap { it.makeForceHeightModifiers() }

            val forceHeightModifiers = forceHeightForCarouselPositionedArticles + forceHeightForLayoutVariantArticles
            if (forceHeightModifiers.isNotEmpty()) {
                return process(
                    itemInfos = itemInfos,
                    layoutSpec = layoutSpec,
                    modifiers = StylingLayoutModifiers(modifiers = modifiers.modifiers + forceHeightModifiers)
                )
            }
        }

        return placementOutput
    }
}
