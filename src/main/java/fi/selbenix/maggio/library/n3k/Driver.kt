/*
 * Turns a list of news items into placed layout output in two stages. The top-level functions
 * build the feed model. They drop duplicates, split adjacent related articles into groups, and
 * optionally reorder small groups to flow down two columns. They also tag each article with its
 * group, index and column, and insert title entries before carousels, collections and small list
 * groups. Driver then sizes, column-positions and places those entries; when the layout
 * specification asks for it, it derives omit-placeholder or force-height modifiers from a finished
 * pass and reruns sizing and placement with them, keyed by each article's originalIndex.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsItem
import fi.selbenix.maggio.library.news.banner.NewsBannerAd
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Holds the collaborators of the pipeline. sizeCalculator, columnCalc and placementCalculator are
 * called in that order on every pass, while screenLayouter is only used to build the item infos.
 */
public class Driver(
    val columnCalc: ColumnPositionCalculator,
    val log: StylingLog,
    val placementCalculator: PlacementCalculator,
    val screenLayouter: ScreenLayouter,
    val sharedState: SharedState,
    val sizeCalculator: SizeCalculator,
) {
    /**
     * Read from sharedState on each access rather than stored here, so it shows whatever the
     * shared state has recorded at the time of the call.
     */
    val accessedStateKeys: Set<String>
        get() = sharedState.accessedKeys

    /**
     * Converts the raw items to ItemInfo entries once and starts with no modifiers; any later pass
     * reuses the same itemInfos and only changes the modifiers.
     */
    fun process(items: List<NewsItem>, layoutSpec: LayoutSpecification): PlacementOutput =
        process(
            itemInfos = itemInfos(items = items, layouter = screenLayouter),
            layoutSpec = layoutSpec
        )

    /**
     * One layout pass: sizing uses the accumulated modifiers, and the result decides whether
     * another pass is needed. Omit-placeholder modifiers come from column positions before
     * placement; force-height modifiers come from the finished placement. Each kind is only looked
     * for while modifiers reports not containing it, and the recursive calls rely on those flags
     * to stop.
     */
    private fun process(itemInfos: List<ItemInfo>, layoutSpec: LayoutSpecification, modifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty): PlacementOutput {
        val displayItems: List<SizedItem> = sizeCalculator.displayItems(
            itemInfos = itemInfos,
            layoutModifiers = modifiers
        )

        // The omit check works on these column positions grouped by row, not on the final
        // placement.
        val columnPositioned: List<ColumnPositionedItem> = columnCalc.position(displayItems)

        val layoutModifiers = layoutSpec.layoutModifiers

        val omitPlaceholderForConsecutivePlaceholders = layoutModifiers.removeAdjacentPlaceholderImages
        // Runs only when the spec configures placeholder removal and no OmitPlaceholder modifier
        // is present yet; if no row qualifies, the pass continues unchanged.
        if (omitPlaceholderForConsecutivePlaceholders != null && modifiers.containsOmitPlaceholder == false) {
            val omitAdjacentModifiers = makeOmitAdjacentModifiers(
                modifier = omitPlaceholderForConsecutivePlaceholders,
                rawPositioned = columnPositioned
            )
            if (omitAdjacentModifiers.isNotEmpty()) {
                // Restarts from sizing with the omit modifiers added, so placement and the
                // force-height step only see layouts sized with them.
                return process(
                    itemInfos = itemInfos,
                    layoutSpec = layoutSpec,
                    modifiers = modifiers.adding(modifiers = omitAdjacentModifiers)
                )
            }
        }

        val placementOutput: PlacementOutput = placementCalculator.position(items = columnPositioned)

        // Force heights need real frame heights, so they are taken from this placement and applied
        // in another pass; this is skipped once ForceHeight entries are present.
        if (modifiers.containsForceHeight == false) {
            // Each carousel row yields one ForceHeight per article at the row's tallest height,
            // for example heights 180 and 210 give both 210; with the flag off this contributes an
            // empty list.
            val forceHeightForCarouselPositionedArticles = if (layoutModifiers.forceUniformHeightInCarousel) placementOutput.rows.findCarousels().makeForceHeightModifiers() else listOf()

            val articleLayoutsToForceHeight = layoutModifiers.forceUniformHeight
            val forceHeightForLayoutVariantArticles = articleLayoutsToForceHeight.map { layoutSpecModifier ->
                // Rows whose first article doesn't match the group's style are left out
                placementOutput.rows.mapNotNull { positionedDisplayItems ->
                    val articles = positionedDisplayItems.mapNotNull { it.article }
                    // Only the row's first article decides; a row whose items carry no article
                    // gives null and is skipped.
                    val article = articles.firstOrNull()?.articleItem?.articleInfo?.article
                    // With requireCollection false any article of the matching style qualifies;
                    // with true it must also carry a collectionTitle.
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
                // Builds a fresh StylingLayoutModifiers from the existing list plus the new ones,
                // so omit modifiers from an earlier pass are kept.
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

/**
 * Builds the flat ItemInfo list in feed order: each group becomes article or banner entries,
 * titles are inserted as their own groups, then everything is flattened. groupIndex counts groups
 * before titles are added, while indexInFeed counts articles only, so banner ads do not advance
 * it.
 */
internal fun itemInfos(
    items: List<NewsItem>,
    layouter: ScreenLayouter,
): List<ItemInfo> {
    // running index of articles over all groups
    var totalIndex = 0
    return removeTopLevelDuplicatesOfChildItems(collectChildren(items.toList()))
        .toTypedArray()
        // splitGroups sees two items in same group only if they are adjacent
        // example:
        // [A1, A2, B, C, C1] gets split to [[A1,A2], [B], [C,C1]]
        // [A1, B, A2, C, C1] gets split to [[A1], [B], [A2], [C,C1]]
        .splitGroups()
        .modifiedItemGroups(layouter)
        .mapIndexed { index, items ->
            val first = items.firstOrNull() ?: return@mapIndexed emptyList()
            when (first.itemType) {
                NewsItem.NewsItemType.ARTICLE -> {
                    first as NewsArticle
                    val groupCount = items.size
                    val mappedArticle =
                        items.mapIndexed { ri, a ->
                            a as NewsArticle
                            // The title checks read first rather than a. An article with an empty
                            // listGroupTitle can join the previous group, so the first article's
                            // title keeps the whole group INSIDE_SMALL_GROUP. Carousel is tested
                            // before collection because a carousel card with a collection title
                            // would otherwise match INSIDE_COLLECTION.
                            val articleGrouping: ArticleGrouping =
                                when {
                                    a.listLayoutStyleType == NewsListCellLayoutStyle.CAROUSEL_CARD && first.collectionTitle != null -> ArticleGrouping.INSIDE_CAROUSEL
                                    a.collectionTitle != null -> ArticleGrouping.INSIDE_COLLECTION
                                    a.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM && first.listGroupTitle != null -> ArticleGrouping.INSIDE_SMALL_GROUP
                                    else -> ArticleGrouping.UNGROUPED
                                }

                            // columnIndex is the index within the group modulo the column count:
                            // the fifth article (ri 4) on two columns gets column 0. After
                            // two-column reordering this follows the interleaved order.
                            ItemInfo.Article(
                                ArticleInfo(
                                    article = a,
                                    groupIndex = index,
                                    groupSize = groupCount,
                                    indexInFeed = totalIndex++,
                                    indexInGroup = ri,
                                    isFirstInGroup = ri == 0,
                                    isLastInGroup = ri == groupCount - 1,
                                    grouping = articleGrouping,
                                    columnIndex = ri % layouter.numberOfColumns,
                                ),
                            )
                        }

                    return@mapIndexed mappedArticle
                }

                // Ads never extend a group, so each ad group holds one NewsBannerAd and becomes
                // one BannerAd entry.
                NewsItem.NewsItemType.AD -> return@mapIndexed items.map { ItemInfo.BannerAd(BannerAdInfo(it as NewsBannerAd)) }
            }
        }
        .insertTitles()
        .flatten()
}

/**
 * Applies the screen's small-group reordering rule if one can be read; with no rule, or a failure
 * reading it, the groups are returned as they are.
 */
private fun List<List<NewsItem>>.modifiedItemGroups(layouter: ScreenLayouter): List<List<NewsItem>> {
    val r = layouter.safeSmallGroupItemReordering()
    return if (r != null) {
        when (r) {
            LayoutModifiers.SmallGroupItemReordering.Rule.FLOW_TWO_COLUMNS ->
                reorderArticlesIntoTwoColumns(this)
        }
    } else {
        this
    }
}

/** Reorders large small-group article groups so that they flow down two columns */
private fun reorderArticlesIntoTwoColumns(itemGroups: List<List<NewsItem>>): List<List<NewsItem>> {
    // Groups that start with an ad or non-article, are not small-group items, or have fewer than
    // four items are returned unchanged.
    return itemGroups.map { origGroup ->
        val firstItem = origGroup.firstOrNull() ?: return@map origGroup
        if (firstItem is NewsBannerAd) return@map origGroup
        val firstArticle = firstItem as? NewsArticle ?: return@map origGroup
        // The casts hold because areInSameListGroup only joins NewsArticle items to a group.
        val group = origGroup.map { it as NewsArticle }
        val groupCount = origGroup.size
        if (!(firstArticle.listLayoutStyleType == NewsListCellLayoutStyle.SMALL_GROUP_ITEM && groupCount >= 4)) return@map origGroup
        // Example with five items: firstColumnCount is 3, so left is a1 a2 a3 and right is a4 a5
        // plus a null pad. The zip yields a1 a4 a2 a5 a3, so reading the two-column rows downward
        // gives the original order.
        val firstColumnCount = ceil(groupCount / 2.0).toInt()
        val firstColumn = group.take(firstColumnCount)
        val secondColumn = group.drop(firstColumnCount).toMutableList<NewsArticle?>()
        // With an odd count the right column is one short; the null pad lets zip keep the last
        // left item, and the flatMap drops the null again.
        if (secondColumn.size < firstColumn.size) secondColumn.add(null)
        require(firstColumn.size == secondColumn.size)
        // interleave the two columns row by row
        return@map firstColumn.zip(secondColumn).flatMap { (left, right) ->
            if (right == null) listOf(left) else listOf(left, right)
        }
    }
}

/**
 * Reading smallGroupItemReordering can throw; the exception is logged as a warning and treated as
 * no reordering.
 */
private fun ScreenLayouter.safeSmallGroupItemReordering(): LayoutModifiers.SmallGroupItemReordering.Rule? {
    return try {
        smallGroupItemReordering
    } catch (e: Exception) {
        Log.warn("Error in small group item reordering", e)
        null
    }
}

/**
 * Walks the items once, comparing each with the one directly before it. currentGroup is added to
 * groups when created and then extended in place, so later adds show up in the stored list. An
 * empty array gives no groups.
 */
private fun Array<NewsItem>.splitGroups(): List<List<NewsItem>> {
    val groups: MutableList<List<NewsItem>> = mutableListOf()
    var currentGroup: MutableList<NewsItem> = mutableListOf()
    var prev: NewsItem? = null
    for (n in this) {
        if (prev != null && prev.shouldExtendGroup(n)) {
            currentGroup.add(n)
        } else {
            currentGroup = mutableListOf(n)
            groups.add(currentGroup)
        }
        prev = n
    }
    return groups
}

/**
 * The receiver is the earlier item and other the later one. Both helpers are called on the later
 * item with the earlier as argument, which matters because areInSameListGroup is not symmetric.
 */
private fun NewsItem.shouldExtendGroup(other: NewsItem): Boolean {
    val currentArticle = other
    val prevArticle = this
    return currentArticle.areInSameListGroup(prevArticle) && currentArticle.areInSameCollection(prevArticle)
}

private fun NewsItem.areInSameListGroup(prevArticle: NewsItem): Boolean {
    val currentArticle = this
    // NOTE: If same layout style and listGroupTitle is null or empty -> true, otherwise check if same listGroupTitle
    return if (currentArticle.itemType == NewsItem.NewsItemType.AD || prevArticle.itemType == NewsItem.NewsItemType.AD) {
        false
    } else if (currentArticle !is NewsArticle || prevArticle !is NewsArticle) {
        false
    } else if (currentArticle.layoutStyle != prevArticle.layoutStyle) {
        false
    } else {
        // Only the later article's title is tested for emptiness. A previous "Sport" followed by
        // null joins; a previous null followed by "Sport" starts a new group.
        currentArticle.listGroupTitle.isNullOrEmpty() || currentArticle.listGroupTitle == prevArticle.listGroupTitle
    }
}

private fun NewsItem.areInSameCollection(prevArticle: NewsItem): Boolean {
    val currentArticle = this
    // Ads and non-article items never share a collection.
    return if (currentArticle.itemType == NewsItem.NewsItemType.AD || prevArticle.itemType == NewsItem.NewsItemType.AD) {
        false
    } else if (currentArticle !is NewsArticle || prevArticle !is NewsArticle) {
        false
    } else {
        // Two articles with all three fields null count as the same collection, so untitled
        // articles of the same layout style still merge into one group.
        currentArticle.collectionTitle == prevArticle.collectionTitle &&
            currentArticle.collectionSubtitle == prevArticle.collectionSubtitle &&
            currentArticle.collectionIconAsset == prevArticle.collectionIconAsset
    }
}

/** Inserts in-list titles before groups of carousel/collection/small list group */
private fun List<List<ItemInfo>>.insertTitles(): List<List<ItemInfo>> =
    fold(mutableListOf<List<ItemInfo>>() to null as NewsArticle?) { (acc, prevArticle), group ->
        val grouping = group.firstOrNull()

        // prevArticle is the first article of the latest article group and is carried across ad
        // groups. A collection interrupted by an ad therefore does not get a second COLLECTION
        // title.
        val nextPrevArticle =
            if (grouping is ItemInfo.Article) {
                val articleGroupInfo = grouping.info
                val currentArticle = articleGroupInfo.article
                val articleCollectionTitle = currentArticle.collectionTitle
                val articleSmallListGroupTitle = currentArticle.listGroupTitle
                val isNotInSameCollection =
                    if (prevArticle != null) {
                        !prevArticle.areInSameCollection(currentArticle)
                    } else {
                        true
                    }
                // Carousel and small-group titles are added for every qualifying group with no
                // check against the previous article; only collection titles are deduplicated that
                // way.
                if (articleGroupInfo.isInsideCarousel && articleCollectionTitle != null) {
                    acc.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    title = articleCollectionTitle,
                                    subtitle = null,
                                    brandImage = null,
                                    type = TitleType.CAROUSEL,
                                    articleInfo = articleGroupInfo,
                                ),
                            ),
                        ),
                    )
                } else if (articleGroupInfo.isInsideCollection && isNotInSameCollection && articleCollectionTitle != null) {
                    acc.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    title = articleCollectionTitle,
                                    subtitle = currentArticle.collectionSubtitle,
                                    brandImage = currentArticle.collectionIconAsset,
                                    type = TitleType.COLLECTION,
                                    articleInfo = articleGroupInfo,
                                ),
                            ),
                        ),
                    )
                } else if (articleGroupInfo.isInsideSmallGroup && articleSmallListGroupTitle != null) {
                    acc.add(
                        listOf(
                            ItemInfo.Title(
                                TitleInfo(
                                    title = articleSmallListGroupTitle,
                                    subtitle = null,
                                    brandImage = null,
                                    type = TitleType.SMALL_LIST_GROUP,
                                    articleInfo = articleGroupInfo,
                                ),
                            ),
                        ),
                    )
                }
                currentArticle
            } else {
                prevArticle
            }

        // Any title goes in as its own one-item group just before the group it names.
        acc.add(group)
        acc to nextPrevArticle
    }.first

/**
 * For each group of at least two articles, every article gets a ForceHeight at the group's tallest
 * frame height, keyed by originalIndex; groups of zero or one article add nothing. Example:
 * heights 120, 150 and 90 give three modifiers of height 150.
 */
internal fun List<List<PositionedArticle>>.makeForceHeightModifiers(): List<StylingLayoutModifier> =
    flatMap { posArticlesGroup ->
        posArticlesGroup
            .map { it.positionedItem.frame.height }
            .let {
                if (it.size < 2) {
                    emptyList()
                } else {
                    // minMax is null only for an empty list, which the size check has already
                    // excluded.
                    it.minMax()?.let { minMax ->
                        posArticlesGroup.map { a ->
                            StylingLayoutModifier.ForceHeight(
                                originalIndex = a.articleItem.articleInfo.article.originalIndex,
                                height = minMax.max,
                            )
                        }
                    } ?: emptyList()
                }
            }
    }

/**
 * A single pass seeded with the first value; an empty list returns null.
 */
private fun List<Double>.minMax(): MinMax? {
    val first = firstOrNull() ?: return null
    var minValue = first
    var maxValue = first
    for (v in drop(1)) {
        minValue = min(minValue, v)
        maxValue = max(maxValue, v)
    }
    return MinMax(minValue, maxValue)
}

/**
 * Keeps the articles of each row whose first article is inside a carousel; rows without articles,
 * or starting with a non-carousel article, are dropped.
 */
internal fun List<List<ListPositionedItem>>.findCarousels(): List<List<PositionedArticle>> =
    mapNotNull { group ->
        group
            .mapNotNull { it.article }
            .takeIf { it.firstOrNull()?.isInsideCarousel == true }
    }

/**
 * Returns one OmitPlaceholder per article in every qualifying row. Items are grouped by row
 * number, and a row qualifies if it passes the check for any configured image id; an empty id list
 * qualifies no row. Items without an article are dropped.
 */
internal fun makeOmitAdjacentModifiers(
    modifier: LayoutModifiers.AdjacentPlaceholderImageRemoval,
    rawPositioned: List<ColumnPositionedItem>,
): List<StylingLayoutModifier> {
    val isPlaceholderRow = anyPredicate(modifier.id.map { rowHasOnlyPlaceholders(it) })
    val placeholderRows =
        rawPositioned
            .groupBy { it.row }
            .filter { isPlaceholderRow(it) }
    if (placeholderRows.isEmpty()) return emptyList()
    return placeholderRows
        .values
        .flatMap { items ->
            items.map {
                it.item.article?.articleInfo?.article?.originalIndex
            }
        }
        .filterNotNull()
        .map {
            StylingLayoutModifier.OmitPlaceholder(it)
        }
}

/** Combines predicates into one that is true when any of them is true */
private fun <T> anyPredicate(predicates: List<(T) -> Boolean>): (T) -> Boolean =
    { value -> predicates.any { it(value) } }

/** True when every item of the row has an image with the given id that has no image set */
private fun rowHasOnlyPlaceholders(id: String): (Map.Entry<Int, List<ColumnPositionedItem>>) -> Boolean {
    // A row passes only if every item has an Image with this id whose image property is non-null;
    // an item with no such element fails the row. groupBy never produces empty rows, so all() is
    // not vacuously true here.
    val findImage = image(id)
    return { element ->
        element.value.all { item ->
            findImage(item.displayItem)?.image != null
        }
    }
}

/** Returns a lookup for the first image with the given id inside a display item tree */
private fun image(id: String): (DisplayItem) -> DisplayItem.Image? {
    // Searches depth-first through Styling children and returns the first match in child order;
    // every child is searched before the first non-null result is picked. Other element kinds
    // never match.
    fun findImage(item: DisplayItem): DisplayItem.Image? =
        when (item) {
            is DisplayItem.Image -> if (item.id == id) item else null
            is DisplayItem.Styling -> item.children.map { findImage(it) }.firstOrNull { it != null }
            is DisplayItem.Rectangle -> null
            is DisplayItem.Spacer -> null
            is DisplayItem.Text -> null
            is DisplayItem.Video -> null
        }

    // Wraps the local function in a lambda so callers get a reusable lookup bound to id.
    return { findImage(it) }
}
