/*
 * Computes frames for a list of column-placed feed items and groups them into rows for a
 * `PlacementOutput`. `position` puts sticky items first. For each item it builds a local
 * environment whose "self" namespace holds that item's data. It then walks the item's
 * `DisplayItem` tree through the private `position`, which dispatches to a placer per item type.
 * Each placer works out x and y in this order: an explicit expression, then the first matching
 * `positionSwitch` entry, then the origin it was given. It then stores the result under the item's
 * id, so expressions evaluated later can read it. `Styling` containers recurse into their
 * children, stacking or wrapping them. When children overflow a fixed height, a container shrinks
 * one squeezable block and lays itself out again.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import kotlin.math.max

/**
 * Holds what the placement pass needs. `makeContext` turns a namespace into the
 * `EvaluationContext` used for every expression and condition. `rounder` is applied to every
 * coordinate evaluated through the rounded helpers, and to wrapped-row tops and spacer shifts.
 */
class PlacementCalculator(
    val analytics: Analytics,
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val functionEnvironment: FunctionEnvironment,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val makeContext: (EvaluationNamespace) -> EvaluationContext,
    val rounder: (Double) -> Double,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val sdkIntegrations: SDKIntegrations,
    val sharedState: SharedState,
    val typefaceMetrics: TypefaceMetrics,
) {
    /**
     * Walks the items once, in sticky-first order, with a cursor. Each item whose `startsNewRow`
     * is set opens a new group, and that row begins at the lowest bottom edge seen in the previous
     * row. The result holds the row groups and the first accepted sticky item. If a bottom sticky
     * reserves space, a trailing empty-space group is added.
     */
    fun position(items: List<ColumnPositionedItem>): PlacementOutput {
        // Mutable cursor for the current item's top-left corner. Its y changes only when a row
        // starts; its x is reset for every item.
        val current = screenLayouter.origin.toMutablePoint()
        // One inner list per row. A non-sticky item without `startsNewRow` joins the last row.
        // When no row exists yet, `lastOrNull()?.add` drops it silently, though its bottom edge is
        // still recorded.
        val groups = ArrayList<MutableList<ListPositionedItem>>()
        var stickyItem: ListPositionedItem? = null
        // Height of a reserving bottom sticky. It becomes the trailing empty-space group after the
        // loop; 0.0 means no such group is added.
        var maxStickyHeight = 0.0
        // Bottom edges (`frame.maxY`) of the items in the current row, plus any reserving
        // non-bottom sticky. At a row start their maximum becomes the new y. Example: bottoms 120
        // and 180 start the next row at y 180.
        val yPositions = ArrayList<Double>()
        val fonts = Fonts.make(layoutSpec)
        // Built once per call from `layoutSpec`, fonts and the layouter's background colour, then
        // shared by every item's namespace.
        val standardNames = makeStandardNames(
            assetAccess,
            dateFormatters,
            fonts,
            functionEnvironment,
            log,
            layoutSpec,
            scaler,
            screenLayouter,
            typefaceMetrics,
            screenLayouter.backgroundColor
        )
        // Gets one snapshot of each processed item's local environment, in processing order.
        // Articles see it through `EvaluationNamespaceCollectionWrapper`; titles and banner ads
        // get the list itself as "previous".
        val previous = ArrayList<Map<String, Any?>>()

        // Sticky items come first, so a reserving top sticky's bottom edge is already in
        // `yPositions` when the first normal row starts.
        for (item in items.pickStickiesFirst()) {
            val sizedItem = item.item
            // Log context pushed for this item. Banner ads keep it empty.
            var context: Map<String, Any?> = emptyMap()

            // Per-item environment holding one "self" namespace. Its entries differ by item kind:
            // only articles carry "article" and "articleInfo", and only titles carry "titleInfo".
            val localEnv: MutableMap<String, Any?> = when (sizedItem) {
                is SizedItem.Article -> {
                    val articleLogNames = buildMap {
                        // A missing article title is logged as "(no title)".
                        this["title"] = sizedItem.item.articleInfo.article.title ?: "(no title)"
                        this["id"] = sizedItem.item.articleId
                    }
                    context = articleLogNames

                    mutableMapOf(
                        "self" to MutableMapNamespace(
                            mutableMapOf(
                                "analytics" to analytics,
                                "root" to screenLayouter,
                                "article" to EvaluationNamespaceArticleWrapper(sizedItem.item.articleInfo.article),
                                "articleInfo" to sizedItem.item.articleInfo,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                                "previous" to EvaluationNamespaceCollectionWrapper(previous),
                                "sdkIntegrations" to sdkIntegrations,
                                "sharedState" to sharedState,
                            )
                        )
                    )
                }
                is SizedItem.Title -> {
                    context = buildMap {
                        this["title"] = sizedItem.item.titleInfo.title
                        this["type"] = sizedItem.item.titleInfo.type.toString()
                    }

                    mutableMapOf(
                        "self" to MutableMapNamespace(
                            mutableMapOf(
                                "analytics" to analytics,
                                "root" to screenLayouter,
                                "titleInfo" to sizedItem.item.titleInfo,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                                "previous" to previous,
                                "sdkIntegrations" to sdkIntegrations,
                                "sharedState" to sharedState,
                            )
                        )
                    )
                }

                is SizedItem.BannerAd -> mutableMapOf(
                    "self" to MutableMapNamespace(
                        mutableMapOf(
                            "analytics" to analytics,
                            "root" to screenLayouter,
                            "previous" to previous,
                            "sdkIntegrations" to sdkIntegrations,
                            "sharedState" to sharedState,
                        )
                    )
                )
            }

            // Balanced by `popContext` in the `finally` below. That also runs when the item is
            // skipped with `continue` or when positioning throws.
            log.addContext(context)

            // Puts every id'd display item of this item's tree, nested ones included, into
            // `localEnv` before any of them is positioned.
            addDisplayItems(item.displayItem, localEnv)

            // Evaluation namespace for this item, pairing the shared standard names with this
            // item's local environment.
            val namespace = SplitNamespace(
                MapNamespace(standardNames),
                localEnv
            )

            try {
                // A new row starts at the lowest bottom edge of the previous row, or at the
                // layouter origin when nothing was recorded. Then the row's edges are cleared.
                if (item.startsNewRow) {
                    current.y = yPositions.maxOrNull() ?: screenLayouter.origin.y
                    yPositions.clear()
                }
                when {
                    // Carousel items are chained left to right. The first in the group starts at
                    // column 0's origin x; each later one starts at the right edge of the last
                    // positioned item of the last group.
                    item.isInsideCarousel -> {
                        if (item.isFirstInGroup) {
                            current.x = screenLayouter.originX(0)
                        } else {
                            val previousItem = groups.lastOrNull()?.lastOrNull()
                            // A non-first carousel item with nothing before it is an
                            // inconsistency. It throws when hard assertions are enabled; otherwise
                            // it is logged and the item is skipped, and the `finally` still
                            // snapshots and pops.
                            if (previousItem == null) {
                                log.error("isFirstInGroup was false but no previous positioned article found")
                                if (RAssert.hardAssertionsEnabled) {
                                    throw AssertionError("Assertion failure!")
                                }
                                Log.error(PlacementCalculatorPositionInlinedFailClosure)
                                DebugUtils.printStackTrace(2)
                                continue
                            }
                            current.x = previousItem.positionedItem.frame.maxX
                        }
                    }
                    else -> current.x = screenLayouter.originX(item.column)
                }
                // Sticky items are laid out from `LayoutPoint.zero`, not from the cursor, so their
                // frames do not depend on the row flow.
                val maybeCurrent = item.sticky?.let { LayoutPoint.zero } ?: current
                // At the top level, absoluteOrigin and origin are both the chosen start point,
                // defaultPosition is zero, and no block has a squeeze limit yet.
                val positionedArticle = position(
                    item.displayItem,
                    maybeCurrent,
                    LayoutPoint.zero,
                    maybeCurrent,
                    emptyMap(),
                    namespace
                )
                // Only the article wrapper keeps `startsNewRow` and `sticky`.
                val listItem = when (sizedItem) {
                    is SizedItem.Article -> ListPositionedItem.Article(PositionedArticle(sizedItem.item, positionedArticle, item.startsNewRow, item.sticky))
                    is SizedItem.Title -> ListPositionedItem.SectionTitle(PositionedSectionTitle(sizedItem.item, positionedArticle))
                    is SizedItem.BannerAd -> ListPositionedItem.BannerAd(PositionedBannerAd(sizedItem.item, positionedArticle))
                }
                val sticky = item.sticky
                // Only the first sticky is kept; later ones are logged and dropped. Because the
                // stickies keep their input order, that is the first sticky in the list. A dropped
                // sticky adds nothing to `groups` or `yPositions`.
                if (sticky != null) {
                    if (stickyItem != null) {
                        log.warn("Found sticky item but one already found, dropping $item")
                    } else {
                        // A reserving bottom sticky records its height for the trailing space. A
                        // reserving sticky in any other slot pushes its bottom edge, so the next
                        // row starts below it. Example: a top sticky 60 tall at y 0 makes the
                        // first row start at y 60.
                        if (sticky.reserveSpace) {
                            if (sticky.slot == Sticky.Slot.BOTTOM) {
                                maxStickyHeight = positionedArticle.frame.height
                            } else {
                                yPositions.add(positionedArticle.frame.maxY)
                            }
                        }
                        stickyItem = listItem
                    }
                } else {
                    // Non-sticky items build the rows, and their bottom edges decide where the
                    // next row starts.
                    if (item.startsNewRow) {
                        groups.add(mutableListOf(listItem))
                    } else {
                        groups.lastOrNull()?.add(listItem)
                    }
                    yPositions.add(positionedArticle.frame.maxY)
                }
            } finally {
                // Shallow snapshot: the top-level map is new, but the "self" namespace object
                // inside it is the same instance that the item's placers wrote to.
                previous.add(localEnv.toMutableMap())
                log.popContext()
            }
        }
        // Adds space for a reserving bottom sticky under the last row. `yPositions` now holds only
        // the last row's edges. Example: last row bottom 900 and sticky height 50 give a frame at
        // y 900 with height 50.
        if (maxStickyHeight > 0.0) {
            groups.add(mutableListOf(ListPositionedItem.EmptyVerticalSpace(
                PositionedEmptyVerticalSpace(
                    frame = LayoutRect(
                        x = 0.0,
                        y = yPositions.maxOrNull() ?: screenLayouter.origin.y,
                        width = 0.0,
                        height = maxStickyHeight
                    ),
                    layoutNodeId = "extraBottomSpace"
                )
            )))
        }
        return PlacementOutput(groups, stickyItem)
    }

    /**
     * Dispatches by display item type. Only `Styling` receives `origin` and `squeezeableDefaults`,
     * because only containers recurse. The other placers get `defaultPosition` as their `origin`
     * argument.
     */
    private fun position(
        item: DisplayItem,
        absoluteOrigin: LayoutPoint,
        defaultPosition: LayoutPoint,
        origin: LayoutPoint,
        squeezeableDefaults: Map<String, Double>,
        namespace: SplitNamespace,
    ): PositionedItem =
        when (item) {
            is DisplayItem.Image -> positionImage(item, absoluteOrigin, defaultPosition, namespace)
            is DisplayItem.Text -> positionText(item, absoluteOrigin, defaultPosition, namespace)
            is DisplayItem.Rectangle -> positionRect(item, absoluteOrigin, defaultPosition, namespace)
            is DisplayItem.Styling -> positionStyling(item, absoluteOrigin, defaultPosition, origin, squeezeableDefaults, namespace)
            // A spacer takes no room. A container may later shift the children after it in
            // `padEmptyElements`.
            DisplayItem.Spacer -> PositionedItem(LayoutRect.zero, LayoutPoint.zero, item, emptyList())
            is DisplayItem.Video -> positionVideo(item, absoluteOrigin, defaultPosition, namespace)
        }

    /**
     * Evaluates an expression that must produce a value and converts it to `Double`. Any exception
     * is logged as an error, with the expression and the item, and yields null, so callers fall
     * back to the next candidate position.
     */
    private fun calculatePosition(
        node: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace,
    ): Double? =
        try {
            val value = node.requireEvaluate(makeContext(namespace))
            value.asDouble()
        } catch (e: Exception) {
            log.error("Failed to calculate position value from expression", e, mapOf("expression" to node, "item" to item))
            null
        }

    /**
     * Like `calculatePosition`, but the expression may evaluate to null. Failures are logged only
     * at debug level and yield null.
     */
    private fun optionalCalculatePosition(
        node: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace,
    ): Double? =
        try {
            val value = node.evaluate(makeContext(namespace))
            value?.asDouble()
        } catch (e: Exception) {
            log.debug("Failed to calculate optional position value from expression", e, mapOf("expression" to node, "item" to item))
            null
        }

    /**
     * Rounds the result of `calculatePosition` with `rounder`. Null passes through unrounded.
     */
    private fun calculateRounded(
        node: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace,
    ): Double? =
        calculatePosition(node, item, namespace)?.let {
            rounder(it)
        }

    /**
     * Rounds the result of `optionalCalculatePosition` with `rounder`. Null passes through.
     */
    private fun optionalCalculateRounded(
        node: ExpressionTreeNode,
        item: DisplayItem,
        namespace: EvaluationNamespace,
    ): Double? =
        optionalCalculatePosition(node, item, namespace)?.let {
            rounder(it)
        }
    /**
     * Each coordinate comes from the image's own expression first, then the first `positionSwitch`
     * entry whose condition holds, then `absoluteOrigin`. A midY, explicit or from the switch,
     * replaces y and is turned into a top edge. Example: midY 200 with height 80 gives top 160.
     */
    private fun positionImage(
        image: DisplayItem.Image,
        absoluteOrigin: LayoutPoint,
        origin: LayoutPoint,
        namespace: SplitNamespace,
    ): PositionedItem {
        // This item's size and defaults are written into a copy's "self", and the x, y and midY
        // expressions read that copy. Conditions are evaluated against the original namespace.
        val selfNamespace = namespace.copy()
        selfNamespace.addToSelf(image.size, absoluteOrigin, origin)
        val context = makeContext(namespace)
        // Any throwable while choosing or evaluating a switch entry is logged, and every
        // switch-supplied value becomes null.
        val conditionalPositions = try {
            image.positionSwitch?.firstOrNull {
                it.condition.evaluateConditional(context)
            }?.let { c ->
                val x = c.x?.let { calculateRounded(it, image, selfNamespace) }
                val y = c.y?.let { calculateRounded(it, image, selfNamespace) }
                val midY = c.midY?.let { calculateRounded(it, image, selfNamespace)?.minus(image.size.height / 2) }
                Pair(x, Pair(y, midY))
            }
        } catch (t: Throwable) {
            log.warn("Failed to evaluate conditional position", t)
            Pair(null, Pair(null, null))
        }
        val x = image.x?.let { calculateRounded(it, image, selfNamespace) } ?: conditionalPositions?.first ?: absoluteOrigin.x
        val y = image.y?.let { calculateRounded(it, image, selfNamespace) } ?: conditionalPositions?.second?.first ?: absoluteOrigin.y
        val midY = image.midY?.let { calculateRounded(it, image, selfNamespace) }?.minus(image.size.height / 2)
            ?: conditionalPositions?.second?.second
        val frame = LayoutRect.make(
            x = x,
            y = midY ?: y,
            size = image.size
        )
        val positionedItem = PositionedItem(frame, origin, image, emptyList())
        // Stores the frame under the item's id in the caller's namespace, so later siblings'
        // expressions can read it.
        image.id?.let { namespace[it] = positionedItem }
        return positionedItem
    }

    /**
     * Same precedence and midY handling as `positionImage`, using the rectangle's size.
     */
    private fun positionRect(
        rect: DisplayItem.Rectangle,
        absoluteOrigin: LayoutPoint,
        origin: LayoutPoint,
        namespace: SplitNamespace,
    ): PositionedItem {
        // Self values for this rectangle go into a copy; its position expressions read the copy.
        val selfNamespace = namespace.copy()
        selfNamespace.addToSelf(rect.size, absoluteOrigin, origin)
        val context = makeContext(namespace)
        val conditionalPositions = try {
            rect.positionSwitch?.firstOrNull {
                it.condition.evaluateConditional(context)
            }?.let { c ->
                val x = c.x?.let { calculateRounded(it, rect, selfNamespace) }
                val y = c.y?.let { calculateRounded(it, rect, selfNamespace) }
                val midY = c.midY?.let { calculateRounded(it, rect, selfNamespace)?.minus(rect.size.height / 2) }
                Pair(x, Pair(y, midY))
            }
        } catch (t: Throwable) {
            log.warn("Failed to evaluate conditional position", t)
            Pair(null, Pair(null, null))
        }
        val x = rect.x?.let { calculateRounded(it, rect, selfNamespace) } ?: conditionalPositions?.first ?: absoluteOrigin.x
        val y = rect.y?.let { calculateRounded(it, rect, selfNamespace) } ?: conditionalPositions?.second?.first ?: absoluteOrigin.y
        val midY = rect.midY?.let { calculateRounded(it, rect, selfNamespace) }?.minus(rect.size.height / 2)
            ?: conditionalPositions?.second?.second
        val frame = LayoutRect.make(
            x = x,
            y = midY ?: y,
            size = rect.size
        )
        val positionedItem = PositionedItem(frame, origin, rect, emptyList())
        // Registers the positioned rectangle under its id for later siblings.
        rect.id?.let { namespace[it] = positionedItem }
        return positionedItem
    }

    /**
     * Lays out a container. It sets up sizing names and self values and runs the bindings around
     * the layout. It places the children in container-local coordinates, starting at the top-left
     * padding. It then sizes, pads and optionally bottom-aligns the container. If the children
     * overflow a fixed height, it limits one squeezable block and recurses. Finally it copies its
     * local values to the caller and registers itself by id.
     */
    private fun positionStyling(
        styling: DisplayItem.Styling,
        absoluteOrigin: LayoutPoint,
        defaultPosition: LayoutPoint,
        origin: LayoutPoint,
        squeezeableDefaults: Map<String, Double>,
        namespace: SplitNamespace,
    ): PositionedItem =
        SplitNamespace(namespace, styling.sizingNames).let { splitNamespace ->

            val sizingNamespace = SplitNamespace(splitNamespace)
            // Bindings are set up with a context built from a copy of the caller's namespace.
            val context = makeContext(namespace.copy())
            val bindings = Bindings.tryWithSpecBindings(styling.bindings, log, context)

            // Width and height are stored only when fixed. A missing width is written after
            // layout, from the children's extent plus right padding.
            sizingNamespace.modifySelfNamespace {
                styling.width?.let { this["width"] = it }
                styling.height?.let { this["height"] = it }
                this["origin"] = absoluteOrigin
                this["defaultX"] = absoluteOrigin.x
                this["defaultY"] = absoluteOrigin.y
                this["translateX"] = makeTranslateX(defaultPosition)
                this["translateY"] = makeTranslateY(defaultPosition)
            }

            // The labeled block computes the container; `return@positioning` exits it with either
            // this pass's result or the squeezed re-layout. All evaluations inside it use `ns`.
            val positionedItem = bindings.run(sizingNamespace) positioning@{ ns ->
                val contentOrigin = MutableLayoutPoint(styling.padding.left, styling.padding.top)
                val itemContext = makeContext(namespace)
                // Switch conditions read the caller's namespace. The y evaluation has its own try,
                // so a failing y still keeps a computed x.
                val (itemX, itemY) = try {
                    val nodes = styling.positionSwitch?.firstOrNull { it.condition.evaluateConditional(itemContext) }
                    val x = nodes?.x?.let {
                        calculateRounded(it, styling, ns)
                    }
                    val y = try {
                        nodes?.y?.let {
                            calculateRounded(it, styling, ns)
                        }
                    } catch (t: Throwable) {
                        log.warn("Failed to evaluate conditional position", t)
                        null
                    }
                    Pair(x, y)
                } catch (t: Throwable) {
                    log.warn("Failed to evaluate conditional position", t)
                    Pair(null, null)
                }
                // The same precedence as the leaf placers: explicit expression, then switch value,
                // then `absoluteOrigin`.
                val originX = styling.x?.let { calculateRounded(it, styling, ns) } ?: itemX ?: absoluteOrigin.x
                val originY = styling.y?.let { calculateRounded(it, styling, ns) } ?: itemY ?: absoluteOrigin.y
                val self = ns.get("self")
                // Children must see this container as "parent". A copy of this container's self
                // namespace is linked to the existing parent and then installed as "parent".
                val selfWritable = self as? EvaluationNamespaceWritable
                val copy = selfWritable?.copy()
                val savedParent = ns.get("parent")
                try {
                    // A self namespace that is not writable fails here with an
                    // `IllegalArgumentException`, which propagates after the `finally` runs.
                    require(copy != null)
                    ns.get("parent")?.let { p ->
                        copy["parent"] = p
                    }
                    ns["parent"] = copy
                    var maxX = 0.0
                    var maxY = 0.0
                    val positionedChildren = mutableListOf<PositionedItem>()
                    // First item is the one currently being positioned, maybe partially
                    val currentChildren = styling.children.toMutableList()
                    // Child count per wrapped row in flow layout. A trailing 0 marks a row just
                    // opened for a child that did not fit, and it stops that child from wrapping a
                    // second time. A child wider than the container on an empty row is therefore
                    // placed anyway.
                    val flowChildrenCounts = mutableListOf<Int>()
                    val stylingWidth = styling.width
                    // Each pass positions the first remaining child. It is removed only after
                    // being placed, so a flow wrap can position the same child again.
                    while (currentChildren.isNotEmpty()) {
                        val next = currentChildren.first()
                        val nextInflatedNodeId = next.nodeId
                        // On a squeezed pass, a child whose `nodeId` has a limit lower than its
                        // node height is height-limited before it is positioned.
                        val maxHeightDueToConstraints = nextInflatedNodeId?.let { squeezeableDefaults[it] }
                        val next2 = if (
                            maxHeightDueToConstraints != null &&
                            next.nodeSize?.let { maxHeightDueToConstraints < it.height } == true
                        ) {
                            next.limitHeight(maxHeightDueToConstraints)
                        } else {
                            next
                        }
                        // Children get the content cursor as their absolute origin. Their default
                        // position is moved by this container's resolved origin.
                        val positioned = position(
                            next2,
                            contentOrigin,
                            defaultPosition.moving(originX, originY),
                            origin,
                            squeezeableDefaults,
                            ns
                        )
                        val childLayout = styling.childLayout
                        // Without a width, flow layout logs a warning for each child and stacks
                        // like linear vertical. For any other child layout the cursor stays put,
                        // so children share the padding origin.
                        if (childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && stylingWidth == null) {
                            log.warn("Missing width for flowHorizontal childLayout, falling back on linearVertical")
                            contentOrigin.y = max(contentOrigin.y, positioned.frame.maxY)
                        } else if (childLayout is DisplayItem.Styling.ChildLayout.LinearVertical) {
                            // The next child starts at or below this child's bottom, and the
                            // cursor never moves up.
                            contentOrigin.y = max(contentOrigin.y, positioned.frame.maxY)
                        } else if (childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && stylingWidth != null) {
                            val lastPositioned = positionedChildren.lastOrNull()
                            // Example: width 300, no padding, children 120 wide. The first two end
                            // at x 240. The third would end at 360, so it wraps to the lowest
                            // rounded bottom so far at x 0, and the counts go from [2] to [2, 0]
                            // to [2, 1].
                            if (positioned.frame.maxX > stylingWidth && lastPositioned != null && flowChildrenCounts.lastOrNull() != 0) {
                                // Wrap to a new row and position the same child again
                                contentOrigin.y = positionedChildren.map {
                                    rounder(it.frame.maxY)
                                }.maxOrNull() ?: lastPositioned.frame.maxY
                                contentOrigin.x = styling.padding.left
                                flowChildrenCounts.add(0)
                                continue
                            }
                            if (flowChildrenCounts.isEmpty()) {
                                flowChildrenCounts.add(1)
                            } else {
                                val counts = flowChildrenCounts.size - 1
                                flowChildrenCounts[counts] = flowChildrenCounts[counts] + 1
                            }
                            // In flow layout the cursor moves right by the child's width; y
                            // changes only on a wrap.
                            contentOrigin.x += positioned.frame.width
                        }
                        currentChildren.removeAt(0)
                        positionedChildren += positioned
                        // Bounds of the children in container-local coordinates, starting from 0.
                        // They are taken before centering and spacer padding.
                        maxY = max(maxY, positioned.frame.maxY)
                        maxX = max(maxX, positioned.frame.maxX)
                    }

                    if (styling.childLayout is DisplayItem.Styling.ChildLayout.FlowHorizontal && stylingWidth != null) {
                        // Center each non-empty row horizontally within the styling width
                        var rowStart = 0
                        // Zero-count rows are skipped, so `rowStart` stays aligned with
                        // `positionedChildren`. The offset splits the gap after the row's last
                        // child. Example: width 300 and a row ending at 240 shift every child in
                        // that row right by 30.
                        for (count in flowChildrenCounts.filter { it > 0 }) {
                            val rowEnd = rowStart + count
                            val row = rowStart until rowEnd
                            val offset = (stylingWidth - positionedChildren[row.last].frame.maxX) / 2
                            for (index in row) {
                                val child = positionedChildren[index]
                                child.frame.x = child.frame.x + offset
                                positionedChildren[index] = child
                            }
                            rowStart = rowEnd
                        }
                    }

                    // Content height includes the bottom padding; this `maxY` is compared with
                    // fixed, minimum and squeeze heights below.
                    maxY += styling.padding.bottom

                    // The computed width goes into self, so the maxY and minHeight expressions
                    // below can read it.
                    if (styling.width == null) {
                        val paddedMaxX = styling.padding.right + maxX
                        ns.modifySelfNamespace {
                            this["width"] = paddedMaxX
                        }
                    }

                    val specifiedHeight = styling.height
                    // When a maxY expression yields a value, the container's bottom edge is placed
                    // there. Example: maxY 500 and height 120 give a top of 380. Otherwise the
                    // resolved origin y is kept.
                    val maxYConstraint = styling.maxY?.let { optionalCalculateRounded(it, styling, ns) }
                    val finalOriginY = maxYConstraint?.let { it - (specifiedHeight ?: maxY) } ?: originY

                    // Overflow of a fixed height. The first block in `squeezeOrder` that exists as
                    // a squeezable item and has no limit yet gets a limit of its node height minus
                    // the overflow, floored at 0. Example: height 200, content 260, block 100
                    // gives a limit of 40. Each recursion adds one limit, so the recursion stops
                    // when no unlimited block or node size remains.
                    if (specifiedHeight != null && maxY > specifiedHeight) {
                        val squeezables = styling.squeezeOrder.mapNotNull { blockId ->
                            squeezableItem(blockId, positionedChildren)?.let { blockId to it }
                        }
                        val blockIdMaybeToSqueezeUpperBounds = squeezables.filter {
                                (blockToSqueeze, _) ->
                                squeezeableDefaults[blockToSqueeze] == null
                        }.firstOrNull()
                        if (blockIdMaybeToSqueezeUpperBounds != null) {
                            val (blockIdToSqueeze, itemToSqueeze) = blockIdMaybeToSqueezeUpperBounds
                            val amountToSqueeze = maxY - specifiedHeight
                            val maxHeightDueToSqueeze = itemToSqueeze.displayItem.nodeSize?.let {
                                nodeSize ->
                                max(0.0, nodeSize.height - amountToSqueeze)
                            }
                            if (maxHeightDueToSqueeze != null) {
                                val mutableDefaults = squeezeableDefaults.toMutableMap()
                                mutableDefaults[blockIdToSqueeze] = maxHeightDueToSqueeze

                                val second = positionStyling(
                                    styling,
                                    absoluteOrigin,
                                    defaultPosition.moving(absoluteOrigin.x, absoluteOrigin.y),
                                    origin,
                                    mutableDefaults,
                                    ns
                                )
                                return@positioning second
                            }
                        }
                    }

                    // The minimum height is evaluated only after layout, so its expression can
                    // read the computed width.
                    val minimumHeight = styling.minHeight?.let {
                        calculateRounded(
                            it,
                            styling,
                            ns
                        )
                    }

                    // Distribute the remaining height among the spacer children
                    fun padEmptyElements() {
                        // Every spacer shifts all later children down by an equal share of the
                        // gap, so a child after k spacers moves k shares. Example: target 300,
                        // content 240 and two spacers give 30 each; a child after both moves 60.
                        // Spacers keep their zero frames, and nothing happens without a spacer.
                        val targetHeight = specifiedHeight ?: minimumHeight
                        if (targetHeight == null || targetHeight <= maxY) {
                            return
                        }
                        val heightToDistribute = targetHeight - maxY
                        val childrenIndices: List<Int> =
                            positionedChildren
                                .mapIndexed { index, positionedStylingItem -> Pair(index, positionedStylingItem) }
                                .filter { it.second.displayItem is DisplayItem.Spacer }
                                .map { it.first }

                        if (childrenIndices.isNotEmpty()) {
                            val padByEach =
                                heightToDistribute / childrenIndices.size

                            for (spacerItemIndex in childrenIndices) {
                                for (index in (spacerItemIndex + 1) until positionedChildren.size) {
                                    val item = positionedChildren[index]
                                    positionedChildren[index] = PositionedItem(
                                        LayoutRect(item.frame.x, rounder(item.frame.y + padByEach), item.frame.width, item.frame.height),
                                        item.parentInArticle,
                                        item.displayItem,
                                        item.children
                                    )
                                }
                            }
                        }
                    }

                    padEmptyElements()

                    // A fixed height wins even if the content is taller. Otherwise a minimum
                    // taller than the content is used, and otherwise the content height.
                    val finalHeight = specifiedHeight ?: minimumHeight?.takeIf { it > maxY } ?: maxY

                    // The frame uses the resolved x, the possibly bottom-aligned y, and a fixed
                    // width or the content width plus right padding. The incoming default position
                    // is stored as the item's parent origin.
                    val positionedStylingItem = PositionedItem(
                        LayoutRect(
                            originX,
                            finalOriginY,
                            width = (styling.width ?: (maxX + styling.padding.right)),
                            height = finalHeight
                        ),
                        defaultPosition,
                        styling,
                        positionedChildren
                    )
                    return@positioning positionedStylingItem
                } finally {
                    // "parent" is restored only if one existed before this container.
                    savedParent?.let {
                        ns["parent"] = it
                    }
                }
            }

            // Each local value of the sizing namespace is copied into the caller's namespace, so
            // names set during sizing stay visible to later siblings.
            for ((key, value) in sizingNamespace.allLocalValues) {
                namespace[key] = value
            }

            // Registration happens after layout, so the stored frame includes sizing, padding and
            // any squeeze.
            styling.id?.let { namespace[it] = positionedItem }

            return positionedItem
        }

    /**
     * Text uses its size grown by its padding. Its vertical position follows this order: first
     * baseline, then midY, then y, then `absoluteOrigin.y`. The y, baseline and midY expressions
     * use the optional evaluators, so a null result just falls through. Unlike the other placers,
     * switch conditions here read the copy that holds self values.
     */
    private fun positionText(
        text: DisplayItem.Text,
        absoluteOrigin: LayoutPoint,
        origin: LayoutPoint,
        namespace: SplitNamespace,
    ): PositionedItem {
        val selfNamespace = namespace.copy()
        val size = text.size.grownBy(text.padding)
        selfNamespace.addToSelf(size, absoluteOrigin, origin)
        val context = makeContext(selfNamespace)
        val conditionalPositions = try {
            text.positionSwitch?.firstOrNull {
                it.condition.evaluateConditional(context)
            }?.let { c ->
                val x = c.x?.let { calculateRounded(it, text, selfNamespace) }
                val y = c.y?.let { calculateRounded(it, text, selfNamespace) }
                // A baseline is turned into a top edge by subtracting the rounded first-baseline
                // offset. Example: baseline 100 with a rounded offset of 14 gives top 86.
                val firstBaseline = c.firstBaseline?.let { calculateRounded(it, text, selfNamespace)?.minus(rounder(text.textFirstBaseline)) }
                val midY = c.midY?.let { calculateRounded(it, text, selfNamespace)?.minus(size.height / 2) }
                Pair(Pair(x, y), Pair(firstBaseline, midY))
            }
        } catch (t: Throwable) {
            log.warn("Failed to evaluate conditional position", t)
            Pair(Pair(null, null), Pair(null, null))
        }

        // A failure in the explicit x expression is logged as an error, while y, baseline and midY
        // failures are logged only at debug level.
        val x = text.x?.let { calculateRounded(it, text, selfNamespace) } ?: conditionalPositions?.first?.first ?: absoluteOrigin.x
        val y = text.y?.let { optionalCalculateRounded(it, text, selfNamespace) }
            ?: conditionalPositions?.first?.second
        val firstBaseline = text.firstBaseline?.let { optionalCalculateRounded(it, text, selfNamespace) }?.minus(rounder(text.textFirstBaseline))
            ?: conditionalPositions?.second?.first
        val midY = text.midY?.let { optionalCalculateRounded(it, text, selfNamespace) }?.minus(text.size.height / 2)
            ?: conditionalPositions?.second?.second
        val frame = LayoutRect.make(
            x = x,
            y = firstBaseline ?: midY ?: y ?: absoluteOrigin.y,
            size = size
        )
        val positionedItem = PositionedItem(
            frame,
            origin,
            text,
            emptyList()
        )
        // Registers the positioned text under its id for later siblings.
        text.id?.let { namespace[it] = positionedItem }
        return positionedItem
    }

    /**
     * Same precedence and midY handling as `positionImage`, using the video's size.
     */
    private fun positionVideo(
        video: DisplayItem.Video,
        absoluteOrigin: LayoutPoint,
        origin: LayoutPoint,
        namespace: SplitNamespace,
    ): PositionedItem {
        // Self values for this video go into a copy that its position expressions read.
        val selfNamespace = namespace.copy()
        selfNamespace.addToSelf(video.size, absoluteOrigin, origin)
        val context = makeContext(namespace)
        val conditionalPositions = try {
            video.positionSwitch?.firstOrNull {
                it.condition.evaluateConditional(context)
            }?.let { c ->
                val x = c.x?.let { calculateRounded(it, video, selfNamespace) }
                val y = c.y?.let { calculateRounded(it, video, selfNamespace) }
                val midY = c.midY?.let { calculateRounded(it, video, selfNamespace)?.minus(video.size.height / 2) }
                Pair(x, Pair(y, midY))
            }
        } catch (t: Throwable) {
            log.warn("Failed to evaluate conditional position", t)
            Pair(null, Pair(null, null))
        }
        val x = video.x?.let { calculateRounded(it, video, selfNamespace) } ?: conditionalPositions?.first ?: absoluteOrigin.x
        val y = video.y?.let { calculateRounded(it, video, selfNamespace) } ?: conditionalPositions?.second?.first ?: absoluteOrigin.y
        val midY = video.midY?.let { calculateRounded(it, video, selfNamespace) }?.minus(video.size.height / 2)
            ?: conditionalPositions?.second?.second
        val frame = LayoutRect.make(
            x = x,
            y = midY ?: y,
            size = video.size
        )
        val positionedItem = PositionedItem(frame, origin, video, emptyList())
        // Registers the positioned video under its id for later siblings.
        video.id?.let { namespace[it] = positionedItem }
        return positionedItem
    }
}

/**
 * Depth-first: a container's id is added before its children's ids, and a later duplicate id
 * overwrites an earlier one. Spacers have no id.
 */
private fun addDisplayItems(displayItem: DisplayItem, itemMap: MutableMap<String, Any?>) {
    when (displayItem) {
        is DisplayItem.Rectangle -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Text -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Image -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Video -> displayItem.id?.let { itemMap[it] = displayItem }
        is DisplayItem.Spacer -> Unit
        is DisplayItem.Styling -> {
            displayItem.id?.let { itemMap[it] = displayItem }
            displayItem.children.forEach { child -> addDisplayItems(child, itemMap) }
        }
    }
}

/**
 * Writes size, default x/y and translate values into self. The second argument supplies defaultX
 * and defaultY, and the third feeds `makeTranslateX` and `makeTranslateY`.
 */
private fun <NS : EvaluationNamespaceWritable> NS.addToSelf(
    size: Size,
    margin: LayoutPoint,
    padding: LayoutPoint
) {
    modifySelfNamespace {
        set("height", size.height)
        set("width", size.width)
        set("defaultX", margin.x)
        set("defaultY", margin.y)
        set("translateX", makeTranslateX(padding))
        set("translateY", makeTranslateY(padding))
    }
}

/**
 * Does nothing unless "self" resolves to a `MutableMapNamespace`; then the closure edits its
 * values map directly.
 */
private fun <NS : EvaluationNamespaceWritable> NS.modifySelfNamespace(closure: MutableMap<String, Any?>.() -> Unit) {
    (get("self") as? MutableMapNamespace)?.let { closure(it.values) }
}

/**
 * Stable partition: stickies before the rest, each keeping its input order, because `groupBy`
 * preserves encounter order.
 */
private fun List<ColumnPositionedItem>.pickStickiesFirst(): List<ColumnPositionedItem> {
    val (stickies, others) = groupBy { columnPositionedItem ->
        if (columnPositionedItem.sticky != null) "stickies" else "normal"
    }.let { it["stickies"].orEmpty() to it["normal"].orEmpty() }
    return stickies + others
}

// Depth-first search for the first squeezable item with the given node id.
private fun squeezableItem(identifier: String, items: List<PositionedItem>): PositionedItem? =
    items.firstNotNullOfOrNull {
        // Parents are checked before their children, and a match is returned without searching
        // further. A node that does not match, squeezable or not, has its subtree searched before
        // its later siblings.
        if (it.isSqueezable && it.nodeId == identifier) {
            it
        } else {
            squeezableItem(identifier, it.children)
        }
    }
