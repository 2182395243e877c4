/*
 * Sizes articles, titles and banner ads for display by choosing an item layout for each,
 * evaluating that layout's tree of expression nodes against a per-item namespace, and turning each
 * node into a DisplayItem with concrete sizes, colors and styled text. displayItems drives the
 * pass in order: the local names of each sized item are handed to later items under previous, so
 * item order matters. Node handlers share three pieces of state: the namespace, where sized nodes
 * with an id are stored for later expressions; a pool of reusable evaluation contexts; and the
 * log's context stack, which every handler pushes on entry and pops on exit. A node that fails is
 * logged and dropped, not the whole item.
 */
package fi.selbenix.maggio.library.n3k

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ForegroundColorSpan

import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.n3k.ChildLayout
import fi.selbenix.common.appconfig.n3k.Color
import fi.selbenix.common.appconfig.n3k.ColorVariants
import fi.selbenix.common.appconfig.n3k.ContainerContentNode
import fi.selbenix.common.appconfig.n3k.DataNode
import fi.selbenix.common.appconfig.n3k.ElementPadding
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ForEachNode
import fi.selbenix.common.appconfig.n3k.FragmentNode
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutNode
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ParsedGradient
import fi.selbenix.common.appconfig.n3k.ParsedPadding
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.TextNodeJoin
import fi.selbenix.common.appconfig.n3k.TextStyle
import fi.selbenix.common.appconfig.n3k.VideoNode
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.ui.view.styles.CustomTypefaceSpan

import java.net.URL
import java.text.NumberFormat
import java.util.Date

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds every collaborator the sizing pass needs; make in the companion builds one by deriving the
 * fonts, the layout selector, the constant namespace and the rounder from the layout specification
 * and the screen layouter.
 */
class SizeCalculator(
    val analytics: Analytics,
    val articleDateFormatter: NewsArticleDateFormatting,
    val assetAccess: AssetAccess,
    val dateFormatters: DateFormatters,
    val fonts: Fonts,
    val layoutSelector: LayoutSelector,
    val layoutSpec: LayoutSpecification,
    val log: StylingLog,
    val rounder: (Double) -> Double,
    val savedArticles: SavedArticles,
    val scaler: ValueScaler,
    val screenLayouter: ScreenLayouter,
    val sdkIntegrations: SDKIntegrations,
    val sharedState: SharedState,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val constantNamespace: EvaluationNamespace
) {

    /**
     * Pairs a sized item with the local names its namespace collected while sizing; displayItems
     * keeps these names so that later items can read them through previous.
     */
    data class SizingResult(val item: SizedItem, val names: Map<String, Any?>)

    /**
     * Supplies the locale for the number formatter and the localized string used when an article
     * shows both its date and its updated date.
     */
    private val localeContext = Provider.static.localeContext
    /**
     * Pool of evaluation contexts reused by inContextWithNamespace; a context is removed from the
     * pool while a body runs, so nested calls each get their own, and the pool grows at most to
     * the deepest nesting reached.
     */
    private var evaluationContexts: MutableList<MutableNamespaceContext> = mutableListOf()
    /**
     * Formats whole numbers from text sources with the locale's grouping and no fraction digits;
     * for example 1234567 becomes 1,234,567 under an English locale.
     */
    private val numberFormatter: NumberFormat = NumberFormat.getInstance(localeContext.getLocale()).apply {
        maximumFractionDigits = 0
        isGroupingUsed = true
    }

    /**
     * Sizes a batch of items in order. Layout selection runs for all items first: items whose
     * selector answers Ignore are dropped quietly, and NotFound ones are dropped with a warning.
     * The remaining items are sized one at a time, and the result holds only those that produced a
     * sized item, so it can be shorter than itemInfos.
     */
    fun displayItems(
        itemInfos: List<ItemInfo>,
        layoutModifiers: StylingLayoutModifiers = StylingLayoutModifiers.empty
    ): List<SizedItem> {
        val itemsWithLayouts = itemInfos.mapNotNull { itemInfo ->
            when (val layout = layoutSelector.layout(itemInfo, constantNamespace)) {
                is SelectedLayout.Layout -> itemInfo to layout.itemLayout
                is SelectedLayout.Ignore -> null
                is SelectedLayout.NotFound -> {
                    // Logs which item lacked a layout, using the title and identification for
                    // articles, the title for titles and the id for banner ads; the item is then
                    // left out.
                    when (itemInfo) {
                        is ItemInfo.Article -> log.warn(
                            "Couldn't find layout for article",
                            null,
                            mapOf(
                                "title" to (itemInfo.info.article.title ?: "(no title)"),
                                "id" to NewsArticleIdentification(itemInfo.info.article)
                            )
                        )
                        is ItemInfo.Title -> log.warn("Couldn't find layout for title", null, mapOf("title" to itemInfo.info.title))
                        is ItemInfo.BannerAd -> log.warn("Couldn't find layout for banner ad", null, mapOf("id" to itemInfo.info.bannerAd.id))
                    }
                    null
                }
            }
        }
        // Names of the items sized so far, in order. The same list object is handed to every item,
        // so each item sees the names of all earlier successful items. Example: if the second of
        // three articles yields no result, the third sees one entry, from the first.
        val previousItemNames = mutableListOf<Map<String, Any?>>()
        val sizedItems = mutableListOf<SizedItem>()
        for ((itemInfo, itemLayout) in itemsWithLayouts) {
            // A null result (no column span, an excluded root node or an error) skips the item
            // without adding anything to previousItemNames.
            val sizingResult = displayItem(layoutModifiers, itemInfo, itemLayout, previousItemNames) ?: continue
            // Articles also expose their NewsArticle under article in the names kept for later
            // items; other kinds keep their names unchanged.
            val names = if (itemInfo is ItemInfo.Article) {
                sizingResult.names.toMutableMap().apply {
                    put("article", itemInfo.info.article)
                }
            } else {
                sizingResult.names
            }
            previousItemNames.add(names)
            sizedItems.add(sizingResult.item)
        }
        return sizedItems
    }

    // Item display methods

    private fun displayItem(
        layoutModifiers: StylingLayoutModifiers,
        itemInfo: ItemInfo,
        itemLayout: ItemLayout,
        previousItemNames: List<Map<String, Any?>>
    ): SizingResult? {
        // Each branch builds a namespace from constantNamespace and a map of the item's data under
        // self, resolves the column span, derives the available width for that span and sizes the
        // layout's root styling node; any step yielding null falls through to the final return
        // null.
        when (itemInfo) {
            is ItemInfo.Article -> {
                // Article fields are pushed onto the log context so every warning raised while
                // sizing this item carries them; the finally block pops them even when sizing
                // returns early or throws.
                log.addContext(
                    mapOf(
                        "title" to (itemInfo.info.article.title ?: "(no title)"),
                        "id" to NewsArticleIdentification(itemInfo.info.article)
                    )
                )
                try {
                    // Articles get an article wrapper, the raw article info and the asset pack
                    // image loader under self, and previous is wrapped in an evaluation
                    // collection.
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf("self" to mapOf(
                            "analytics" to analytics,
                            "article" to EvaluationNamespaceArticleWrapper(itemInfo.info.article),
                            "articleInfo" to itemInfo.info,
                            "root" to screenLayouter,
                            "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                            "previous" to EvaluationNamespaceCollectionWrapper(previousItemNames),
                            "savedArticles" to savedArticles,
                            "sdkIntegrations" to sdkIntegrations,
                            "sharedState" to sharedState
                        ))
                    )
                    // A column span that cannot be resolved ends this item here with no result.
                    layoutColumnSpan(itemLayout, namespace)?.let { columnSpan ->
                        val availableWidth = screenLayouter.availableWidth(columnSpan)
                        // Only articles pass a forced height, looked up by the article's original
                        // index in the layout modifiers; a null there lets the styling node's own
                        // height expression decide.
                        stylingItem(itemLayout.content, itemInfo, null, availableWidth, layoutModifiers.forcedHeight(itemInfo.info.article.originalIndex), columnSpan, layoutModifiers, namespace)?.let { styling ->
                            val sizedItem = SizedItem.Article(ArticleItem(itemInfo.info, styling))
                            // namespace.allLocalValues supplies the names recorded for this item,
                            // which displayItems stores for the items after it.
                            SizingResult(sizedItem, namespace.allLocalValues).let {
                                return it
                            }
                        }
                    }
                } finally {
                    log.popContext()
                }
            }

            is ItemInfo.BannerAd -> {
                // Banner ads push no log context, and their self names omit the asset pack image
                // loader and pass previous as the plain list.
                val namespace = SplitNamespace(
                    constantNamespace,
                    mapOf("self" to mapOf(
                        "analytics" to analytics,
                        "root" to screenLayouter,
                        "previous" to previousItemNames,
                        "savedArticles" to savedArticles,
                        "sdkIntegrations" to sdkIntegrations,
                        "sharedState" to sharedState
                    ))
                )
                layoutColumnSpan(itemLayout, namespace)?.let { columnSpan ->
                    val availableWidth = screenLayouter.availableWidth(columnSpan)
                    stylingItem(itemLayout.content, itemInfo, null, availableWidth, null, columnSpan, layoutModifiers, namespace)?.let { styling ->
                        val sizedItem = SizedItem.BannerAd(BannerAdItem(itemInfo.info, styling))
                        SizingResult(sizedItem, namespace.allLocalValues).let {
                            return it
                        }
                    }
                }
            }

            is ItemInfo.Title -> {
                // Title items log their title and type for the duration of sizing; as with
                // articles, the context is popped in finally.
                log.addContext(
                    mapOf(
                        "title" to itemInfo.info.title,
                        "type" to itemInfo.info.type
                    )
                )
                try {
                    val namespace = SplitNamespace(
                        constantNamespace,
                        mapOf(
                            "self" to mapOf(
                                "analytics" to analytics,
                                "titleInfo" to itemInfo.info,
                                "root" to screenLayouter,
                                "assetPackImages" to EvaluationNamespaceAssetImageLoader(assetAccess, scaler),
                                "previous" to previousItemNames,
                                "savedArticles" to savedArticles,
                                "sdkIntegrations" to sdkIntegrations,
                                "sharedState" to sharedState
                            )
                        )
                    )
                    layoutColumnSpan(itemLayout, namespace)?.let { columnSpan ->
                        val availableWidth = screenLayouter.availableWidth(columnSpan)
                        stylingItem(itemLayout.content, itemInfo, null, availableWidth, null, columnSpan, layoutModifiers, namespace)?.let { styling ->
                            val sizedItem = SizedItem.Title(TitleItem(itemInfo.info, styling))
                            SizingResult(sizedItem, namespace.allLocalValues).let {
                                return it
                            }
                        }
                    }
                } finally {
                    log.popContext()
                }
            }
        }
        return null
    }


    /**
     * Dispatches a layout node to its handler and always returns a list: containers may contribute
     * several items, a spacer exactly one, and every other kind zero or one, since a failed or
     * excluded node becomes an empty list through listOfNotNull. ForEach nodes receive no
     * available height.
     */
    private fun displayItem(
        layoutNode: LayoutNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace
    ): List<DisplayItem> = when (layoutNode) {
        is LayoutNode.ContainerContent -> containerItem(layoutNode.node, itemInfo, availableHeight, availableWidth, columnSpan, layoutModifiers, namespace)
        is LayoutNode.Video -> listOfNotNull(videoItem(layoutNode.node, availableHeight, availableWidth, namespace))
        is LayoutNode.Image -> listOfNotNull(imageItem(layoutNode.node, itemInfo, availableHeight, availableWidth, layoutModifiers, namespace))
        is LayoutNode.Rectangle -> listOfNotNull(rectangleItem(layoutNode.node, availableWidth, namespace))
        // Spacer is matched by equality rather than by type and needs no evaluation.
        LayoutNode.Spacer -> listOf(DisplayItem.Spacer)
        is LayoutNode.StylingContent -> listOfNotNull(stylingItem(layoutNode.node, itemInfo, availableHeight, availableWidth, null, columnSpan, layoutModifiers, namespace))
        is LayoutNode.Text -> listOfNotNull(textItem(layoutNode.node, itemInfo, availableHeight, availableWidth, namespace))
        is LayoutNode.Fragment -> listOfNotNull(fragmentItem(layoutNode.node, itemInfo, availableHeight, availableWidth, columnSpan, layoutModifiers, namespace))
        is LayoutNode.ForEach -> listOfNotNull(forEachItem(layoutNode.node, itemInfo, availableWidth, columnSpan, layoutModifiers, namespace))
    }

    /**
     * Flattens a container: its children's items are appended in order directly to the parent's
     * list, so the container leaves no item of its own.
     */
    private fun containerItem(node: ContainerContentNode, itemInfo: ItemInfo, availableHeight: Double?, availableWidth: Double, columnSpan: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): List<DisplayItem> {
        val r = mutableListOf<DisplayItem>()
        for (childItem in node.content) {
            val childItems = displayItem(childItem, itemInfo, availableHeight, availableWidth, columnSpan, layoutModifiers, namespace)
            r.addAll(childItems)
        }
        return r
    }

    /**
     * Error boundary for a styling node: the node id is pushed onto the log context, any exception
     * from evaluation or child sizing is logged and turns the node into null, and the context is
     * popped in every case. The video, image, rectangle, text, fragment and forEach handlers
     * follow the same pattern.
     */
    private fun stylingItem(
        node: StylingContentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        forcedHeight: Double?,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace
    ): DisplayItem.Styling? {
        log.addContextKey("content.id", node.id ?: "(no id)")
        return try {
            throwingStylingItem(node, itemInfo, availableHeight, availableWidth, forcedHeight, columnSpan, layoutModifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing styling node", e)
            null
        } finally {
            log.popContext()
        }
    }

    private fun throwingStylingItem(
        node: StylingContentNode,
        itemInfo: ItemInfo,
        availableHeight: Double?,
        availableWidth: Double,
        forcedHeight: Double?,
        columnSpan: Int,
        layoutModifiers: StylingLayoutModifiers,
        namespace: SplitNamespace
    ): DisplayItem.Styling? {
        namespace.modifySelf { self ->
            availableHeight?.let { self["availableHeight"] = it }
            // availableWidth is always written, while availableHeight is only written when known,
            // so a null leaves any earlier availableHeight in self untouched. Writing both before
            // includeIf and the other expressions lets those expressions read the space offered to
            // this node.
            self["availableWidth"] = availableWidth
        }
        // Everything inside runs against a pooled context; the labelled returns leave only the
        // lambda, so the context still goes back to the pool.
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }
            // Bindings come from the node's binding specs evaluated in the context; run then calls
            // the body with a namespace parameter that shadows the outer one, so every expression
            // below uses the namespace run supplies.
            val bindings = Bindings.tryWithSpecBindings(node.bindings, log, context)
            val r = mutableListOf<DisplayItem>()
            bindings.run(namespace) { namespace ->
                val paddingEdgeInsets = node.padding?.let {
                    edgeInsets(it, namespace).rounded(rounder)
                } ?: EdgeInsets.zero
                // A forced height from the layout modifiers overrides the node's own height
                // expression; otherwise an unset or null-valued height leaves the node's height
                // open as null.
                val height = forcedHeight ?: node.height?.let { expr ->
                    optionalEvaluate(expr, node, "height", namespace)?.let { forceAsRounded(it) }
                }
                // A width, when present, must evaluate to a value; requireEvaluate throws
                // otherwise, which discards the whole node through stylingItem.
                val width = node.width?.let {
                    forceAsRounded(requireEvaluate(it, node, "width", namespace))
                }
                // Children get the node's width, or the offered width, minus the padding width.
                // Example: 320 offered and a paddingEdgeInsets.width of 32 leave 288 for the
                // children.
                val childrenWidth = (width ?: availableWidth) - paddingEdgeInsets.width

                // A background expression must yield a value, but one that color cannot convert
                // only logs and falls back to clear when the item is built.
                val backgroundColor = node.backgroundColor?.let { requireEvaluate(it, node, "backgroundColor", namespace) }?.let {
                    this.color(it)
                }
                val scrollBackgroundColor = node.scrollBackgroundColor?.let { optionalEvaluate(it, node, "scrollBackgroundColor", namespace) }?.let { this.color(it) }
                val borderColor = node.borderColor?.let { optionalEvaluate(it, node, "borderColor", namespace) }?.let { this.color(it) }
                val borderWidth = node.borderWidth?.let { optionalEvaluate(it, node, "borderWidth", namespace) }?.let { forceAsRounded(it) }
                val cornerRadius = node.cornerRadius?.let { forceAsRounded(requireEvaluate(it, node, "cornerRadius", namespace)) }
                // The shadow is dropped entirely when its color cannot be converted; radius and
                // offsets are only evaluated, and required, when it can.
                val shadow = node.shadow?.let {
                    val color = this.color(requireEvaluate(it.color, node, "shadow.color", namespace))
                    if (color != null) {
                        val radius = forceAsRounded(requireEvaluate(it.radius, node, "shadow.radius", namespace))
                        val offsetX = forceAsRounded(requireEvaluate(it.offsetX, node, "shadow.offsetX", namespace))
                        val offsetY = forceAsRounded(requireEvaluate(it.offsetY, node, "shadow.offsetY", namespace))
                        val offset = Size(offsetX, offsetY)
                        DisplayShadow(color, radius, offset)
                    } else {
                        null
                    }
                }
                // Children are sized after this node's size and colors, with this node's own
                // height (possibly null) as their available height. Sizing them before tap
                // targets, anchor and sticky lets those expressions read any child stored under
                // its id.
                for (childFoo in node.content.content) {
                    for (item in displayItem(childFoo, itemInfo, height, childrenWidth, columnSpan, layoutModifiers, namespace)) {
                        r.add(item)
                    }
                }
                val listLayoutStyleType = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType
                // Each tap target expression is evaluated; null results are skipped, and an
                // evaluation error propagates and drops the node.
                val tapTargets = node.collectTargets().mapNotNull { element ->
                    optionalEvaluate(element, node, "tapTarget", namespace)
                }
                // A non-string anchor value becomes null rather than an error.
                val anchor = node.anchor?.let { optionalEvaluate(it, node, "anchor", namespace) as? String }
                // Any slot value other than a Sticky.Slot is logged and thrown as a bad type,
                // which drops the node.
                val sticky = node.sticky?.let { sticky ->
                    // The slot expression may refer to the slots by name
                    val slot = requireEvaluate(sticky.slot, node, "sticky.slot", SplitNamespace(
                        namespace, mapOf("top" to Sticky.Slot.TOP, "bottom" to Sticky.Slot.BOTTOM)
                    ))
                    if (slot !is Sticky.Slot) {
                        log.warn("Couldn't convert slot expression return value to Slot: $slot")
                        throw badType(sticky.slot, Sticky.Slot::class, slot::class)
                    }
                    // reserveSpace defaults to false when absent, but a present expression that
                    // does not yield a Boolean throws.
                    val reserveSpace = sticky.reserveSpace?.let { reserveSpaceExpression ->
                        val value = requireEvaluate(reserveSpaceExpression, node, "sticky.reserveSpace", namespace)
                        if (value !is Boolean) {
                            log.warn("Couldn't convert reserveSpace expression return value to boolean: $value")
                            throw badType(reserveSpaceExpression, Boolean::class, value::class)
                        }
                        value
                    } ?: false
                    Sticky(slot, reserveSpace)
                }
                // Unlike reserveSpace, a non-Boolean rowScrollEnabled only logs and is treated as
                // false.
                val scrollingEnabled = node.rowScrollEnabled?.let { expr ->
                    val value = optionalEvaluate(expr, node, "rowScrollEnabled", namespace)
                    if (value !is Boolean) {
                        log.warn("Couldn't convert rowScrollEnabled to a boolean: $value")
                    }
                    value as? Boolean
                } ?: false
                // The built node always stacks its children vertically; an unset background and
                // corner radius become clear and 0.0, and the remaining position and sizing fields
                // are copied from the node as they are.
                DisplayItem.Styling(
                    anchor = anchor,
                    backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                    bindings = node.bindings,
                    borderColor = borderColor,
                    borderWidth = borderWidth,
                    childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
                    cornerRadius = cornerRadius ?: 0.0,
                    children = r,
                    columnSpan = columnSpan,
                    float = node.float,
                    height = height,
                    id = node.id,
                    listLayoutStyle = listLayoutStyleType,
                    maxY = node.maxY,
                    minHeight = node.minHeight,
                    padding = paddingEdgeInsets,
                    positionSwitch = node.positionSwitch,
                    rowScrollEnabled = scrollingEnabled,
                    scrollBackground = scrollBackgroundColor,
                    shadow = shadow,
                    squeezeOrder = node.squeezeOrder,
                    sticky = sticky,
                    tapTargets = tapTargets,
                    width = width,
                    x = node.x,
                    y = node.y
                )
            } as DisplayItem.Styling?
        }
    }

    /**
     * Error boundary for a video node, logging under its id, in the same pattern as stylingItem.
     */
    private fun videoItem(node: VideoNode, availableHeight: Double?, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Video? {
        log.addContextKey("video.id", node.id ?: "(no id)")
        return try {
            throwingVideoItem(node, availableHeight, availableWidth, namespace)
        } catch (e: Exception) {
            log.warn("Error processing video node", e)
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Sizes a video from a URL source. Unlike styling nodes, the available space is written into
     * self only after includeIf passes.
     */
    private fun throwingVideoItem(node: VideoNode, availableHeight: Double?, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Video? {
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }
            namespace.modifySelf { self ->
                availableHeight?.let { self["availableHeight"] = it }
                self["availableWidth"] = availableWidth
            }
            // A color that cannot be converted leaves the background unset, which becomes clear
            // when the item is built.
            val backgroundColor = node.backgroundColor?.evaluate(context)?.let { this.color(it) }
            // The source may be a URL or a string parsed as one; a malformed string or any other
            // type gives no content, and the node is dropped with a warning.
            val imageContent = node.source.evaluate(context).let {
                when (val s = it) {
                    is URL -> s
                    is String -> try {
                        URL(s)
                    } catch (_: Exception) {
                        null
                    }
                    else -> null
                }
            }?.let { DisplayItem.Video.VideoContent.URL(it) }
            if (imageContent == null) {
                log.warn("No source video found")
                return@inContextWithNamespace null
            }
            // Width falls back to the full available width when the width expression is absent or
            // yields null.
            val width = optionalEvaluate(node.width, node, "width", namespace)?.let { foo ->
                forceAsRounded(foo)
            } ?: availableWidth
            // A video has no intrinsic size here, so its height must come from the height
            // expression; without one the node is dropped with a warning.
            optionalEvaluate(node.height, node, "height", namespace)?.let { foo ->
                forceAsRounded(foo)
            }?.let { height ->
                RAssert.assert(!height.isNaN())
                val paddingEdgeInsets = node.padding?.let {
                    edgeInsets(it, namespace).rounded(rounder)
                } ?: EdgeInsets.zero
                DisplayItem.Video(
                    backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                    content = imageContent,
                    fallbackImages = node.fallbackImages?.mapNotNull {
                        // Fallback images that fail to resolve are skipped; an absent list stays
                        // null.
                        this.fallbackImageItem(it, namespace)
                    },
                    id = node.id,
                    loop = node.loop?.evaluate(context).let {
                        // Any non-Boolean loop value, null included, means no looping.
                        it as? Boolean
                    } ?: false,
                    midY = node.midY,
                    padding = paddingEdgeInsets,
                    positionSwitch = node.positionSwitch,
                    size = Size(width, height),
                    x = node.x,
                    y = node.y
                ).apply {
                    // A video with an id is stored in the namespace under that id, so expressions
                    // evaluated later against this namespace can refer to it.
                    id?.let {
                        namespace.set(it, this)
                    }
                }
            } ?: run {
                log.warn("Couldn't determine height for video", null)
                null
            }
        }
    }

    /**
     * Error boundary for an image node; the log context also carries the source expression and the
     * node itself.
     */
    private fun imageItem(node: ImageNode, itemInfo: ItemInfo, availableHeight: Double?, availableWidth: Double, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Image? {
        log.addContext(
            mapOf(
                "image.id" to (node.id ?: "(no id)"),
                "image.source" to node.source,
                "node" to node
            )
        )
        return try {
            throwingImageItem(node, itemInfo, availableHeight, availableWidth, layoutModifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing image node", e)
            null
        } finally {
            log.popContext()
        }
    }

    private fun throwingImageItem(node: ImageNode, itemInfo: ItemInfo, availableHeight: Double?, availableWidth: Double, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Image? {
        // Resolves the image content, then the width and height, each through a chain of
        // fallbacks; failing to find content or a height drops the image with a warning.
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }
            namespace.modifySelf { self ->
                availableHeight?.let { self["availableHeight"] = it }
                self["availableWidth"] = availableWidth
            }
            val backgroundColor = node.backgroundColor?.evaluate(context)?.let { this.color(it) }
            // A URL, a string that parses as a URL, a drawable, or a drawable wrapper with a
            // non-null drawable count as real content; anything else, a malformed URL string
            // included, moves on to the fallback branch.
            val imageSelectionInfo = node.source.evaluate(context).let {
                when (val s = it) {
                    is URL -> this.imageSelectionWithUrl(s)
                    is String -> try {
                        val url = URL(s)
                        this.imageSelectionWithUrl(url)
                    } catch (_: Exception) {
                        null
                    }
                    is Drawable -> this.imageSelectionWithDrawable(s)
                    is EvaluationNamespaceDrawableWrapper -> s.drawable?.let { this.imageSelectionWithDrawable(it) }
                    else -> null
                } ?: when {
                    // A fallback image is only tried for articles whose original index is not
                    // marked to omit the placeholder; titles, banner ads and such articles with no
                    // source are dropped. Fallback drawables are flagged isFallback so their
                    // intrinsic width is not used.
                    itemInfo is ItemInfo.Article && !layoutModifiers.shouldOmitPlaceholder(itemInfo.info.article.originalIndex) -> when (val fallbackImage = optionalEvaluate(node.fallbackImage, node, "fallbackImage", namespace)) {
                        is Drawable -> ImageSelectionInfo(
                            isFallback = true,
                            imageContent = DisplayItem.Image.ImageContent.Image(fallbackImage)
                        )
                        is EvaluationNamespaceDrawableWrapper -> ImageSelectionInfo(
                            isFallback = true,
                            imageContent = DisplayItem.Image.ImageContent.Image(fallbackImage.drawable)
                        )
                        else -> {
                            log.warn("No source or fallback image found for article")
                            return@inContextWithNamespace null
                        }
                    }
                    else -> {
                        log.warn("No source image found")
                        return@inContextWithNamespace null
                    }
                }
            }
            val imageContent = imageSelectionInfo.imageContent
            // Width order: the width expression, else the scaled intrinsic width of a non-fallback
            // drawable, else the available width. URL content and fallback drawables therefore
            // take the full available width unless a width is given.
            val width = optionalEvaluate(node.width, node, "width", namespace)?.let { foo ->
                forceAsRounded(foo)
            } ?: (imageSelectionInfo.imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.let { drawable ->
                when {
                    !imageSelectionInfo.isFallback -> scaler.scalePixels(drawable.intrinsicWidth.toDouble())
                    else -> null
                }
            } ?: availableWidth
            // Height order: the height expression, else the drawable's scaled aspect ratio applied
            // to the chosen width, fallback drawables included. Example: a scaled intrinsic size
            // of 150 by 100 and a width of 300 give a ratio of 2 and a height of 200 before
            // rounding.
            val height = optionalEvaluate(node.height, node, "height", namespace)?.let { foo ->
                forceAsRounded(foo)
            } ?: (imageSelectionInfo.imageContent as? DisplayItem.Image.ImageContent.Image)?.image?.let { drawable ->
                val widthRatio = width / scaler.scalePixels(drawable.intrinsicWidth.toDouble())
                rounder(widthRatio * scaler.scalePixels(drawable.intrinsicHeight.toDouble())).toDouble()
            } ?: run {
                // Reached only without a height expression or a drawable: articles fall back to
                // their stored image dimensions when both are positive. Example: 1600 by 900 and a
                // width of 320 give 320 / 1.777… = 180.
                when (itemInfo) {
                    is ItemInfo.Article -> {
                        val article = itemInfo.info.article
                        when {
                            article.imageWidth > 0 && article.imageHeight > 0 -> {
                                val aspectRatio = article.imageWidth.toDouble() / article.imageHeight
                                rounder(width / aspectRatio).toDouble()
                            }
                            else -> null
                        }
                    }
                    else -> null
                }
            } ?: run {
                log.warn("Couldn't determine height for image", null)
                return@inContextWithNamespace null
            }
            // Guards against a NaN height coming out of the ratio arithmetic above.
            RAssert.assert(!height.isNaN())
            val paddingEdgeInsets = node.padding?.let {
                edgeInsets(it, namespace).rounded(rounder)
            } ?: EdgeInsets.zero
            DisplayItem.Image(
                backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                content = imageContent,
                id = node.id,
                midY = node.midY,
                mode = node.mode,
                imageCrop = node.imageCrop,
                padding = paddingEdgeInsets,
                positionSwitch = node.positionSwitch,
                size = Size(width, height),
                sizeParameters = node.sizeParameters,
                tapTargets = node.collectTargets().mapNotNull { expr ->
                    expr.evaluate(context)
                },
                x = node.x,
                y = node.y
            ).apply {
                // Stored under its id like the other sized nodes, for later expressions to read.
                id?.let {
                    namespace.set(it, this)
                }
            }
        }
    }

    /**
     * Converts one fallback image data node for a video. It has no error boundary of its own, so
     * evaluation errors propagate to the enclosing video handler and drop the video.
     */
    private fun fallbackImageItem(node: DataNode, namespace: SplitNamespace): DisplayItem.FallbackImage? {
        return inContextWithNamespace(namespace) { context ->
            if (node !is DataNode.FallbackImage) {
                log.warn("Wrong data type processing fallback image data node")
                return@inContextWithNamespace null
            }
            // Same source rules as images, without drawable wrappers: a URL, a URL string or a
            // drawable; anything else drops this fallback with a warning.
            val imageContent = node.fallbackImage.source.evaluate(context).let {
                when (val s = it) {
                    is URL -> DisplayItem.FallbackImage.ImageContent.URL(s)
                    is String -> try {
                        DisplayItem.FallbackImage.ImageContent.URL(URL(s))
                    } catch (_: Exception) {
                        null
                    }
                    is Drawable -> DisplayItem.FallbackImage.ImageContent.Image(s)
                    else -> null
                }
            }
            if (imageContent == null) {
                log.warn("No source image found for fallback image")
                return@inContextWithNamespace null
            }
            // blurhash is optional, and a non-string value is treated as absent.
            val blurhash = optionalEvaluate(node.fallbackImage.blurhash, node, "blurhash", namespace) as? String
            DisplayItem.FallbackImage(imageContent, blurhash)
        }
    }

    /**
     * Marks content taken from the node's own source as real rather than fallback.
     */
    private fun imageSelectionWithUrl(url: URL): ImageSelectionInfo {
        return ImageSelectionInfo(
            imageContent = DisplayItem.Image.ImageContent.URL(url),
            isFallback = false
        )
    }

    /**
     * A drawable marked this way may set the image width from its intrinsic width.
     */
    private fun imageSelectionWithDrawable(drawable: Drawable): ImageSelectionInfo {
        return ImageSelectionInfo(
            imageContent = DisplayItem.Image.ImageContent.Image(drawable),
            isFallback = false
        )
    }

    /**
     * Error boundary for a rectangle node, logging under its id.
     */
    private fun rectangleItem(node: RectangleNode, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Rectangle? {
        log.addContextKey("rectangle.id", node.id ?: "(no id)")
        return try {
            throwingRectangleItem(node, availableWidth, namespace)
        } catch (e: Exception) {
            log.warn("Error processing rectangle node")
            null
        } finally {
            log.popContext()
        }
    }

    private fun throwingRectangleItem(node: RectangleNode, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Rectangle? {
        namespace.modifySelf { self ->
            self["availableWidth"] = availableWidth
        }
        // Only availableWidth is written into self; the height below is required from the node's
        // own expression.
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }
            val backgroundColor = node.backgroundColor?.evaluate(context)?.let { this.color(it) }
            val gradientColor = node.gradient?.let { this.displayGradient(it, namespace) }
            // A gradient, when present, wins over the background color; a gradient color that
            // cannot be resolved throws InvalidColorException and drops the rectangle.
            val background = gradientColor?.let {
                DisplayItem.Rectangle.Background.Gradient(it)
            } ?: DisplayItem.Rectangle.Background.Color(backgroundColor ?: DisplayColorVariants.clear)
            // Width defaults to the available width when no width expression is given.
            val width = node.width?.let { foo ->
                forceAsRounded(requireEvaluate(foo, node, "width", namespace))
            } ?: availableWidth
            // Height is required, so a missing or null height value throws and drops the
            // rectangle.
            val height = forceAsRounded(requireEvaluate(node.height, node, "height", namespace))
            DisplayItem.Rectangle(
                background = background,
                id = node.id,
                midY = node.midY,
                positionSwitch = node.positionSwitch,
                size = Size(width, height),
                tapTargets = node.collectTargets().mapNotNull { expr ->
                    expr.evaluate(context)
                },
                x = node.x,
                y = node.y
            ).apply {
                id?.let {
                    namespace.set(it, this)
                }
            }
        }
    }

    /**
     * Error boundary for a text node; the log context carries the id and the source expression, or
     * an empty string when the node has none.
     */
    private fun textItem(node: TextNode, itemInfo: ItemInfo, availableHeight: Double?, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Text? {
        log.addContext(
            mapOf("text.id" to (node.id ?: "(no id)"), "text.source" to (node.source ?: ""))
        )
        return try {
            throwingTextItem(node, itemInfo, availableHeight, availableWidth, namespace)
        } catch (e: Exception) {
            log.warn("Error processing text", e, mapOf("node" to node))
            null
        } finally {
            log.popContext()
        }
    }

    /**
     * Builds styled text and measures it with a StaticLayout. The steps run in order: resolve the
     * text style and padding, build the styled input, choose the layout width and the line and
     * letter spacing, then lay the text out and derive the height, width and baselines from the
     * layout.
     */
    @SuppressLint("WrongConstant")
    private fun throwingTextItem(node: TextNode, itemInfo: ItemInfo, availableHeight: Double?, availableWidth: Double, namespace: SplitNamespace): DisplayItem.Text? {
        namespace.modifySelf { self ->
            availableHeight?.let { self["availableHeight"] = it }
            self["availableWidth"] = availableWidth
        }
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }
            // The style may be a wrapper, a spec TextStyle converted with DisplayTextStyle.make,
            // or a ready DisplayTextStyle; null, a wrapper without a style, a failed conversion or
            // any other type drops the node with a warning.
            val textStyle = when (val value = node.textStyle.evaluate(context)) {
                null -> {
                    log.warn("No text style found", null, mapOf("expression" to node.textStyle))
                    return@inContextWithNamespace null
                }
                is EvaluationNamespaceTextStyleWrapper -> {
                    value.textStyle ?: run {
                        log.warn("Text style expression resulted in unrecognized type", null, mapOf("expression" to node.textStyle, "value" to value))
                        return@inContextWithNamespace null
                    }
                }
                is TextStyle -> {
                    DisplayTextStyle.make(value, log, typefaceMetrics, context) ?: run {
                        log.warn("Text style expression resulted in unrecognized type", null, mapOf("expression" to node.textStyle, "value" to value))
                        return@inContextWithNamespace null
                    }
                }
                is DisplayTextStyle -> {
                    value
                }
                else -> {
                    log.warn("Text style expression resulted in unrecognized type", null, mapOf("expression" to node.textStyle, "value" to value))
                    return@inContextWithNamespace null
                }
            }
            val paddingEdgeInsets = node.padding?.let {
                edgeInsets(it, namespace).rounded(rounder)
            } ?: EdgeInsets.zero
            // Exactly one input is used, chosen by precedence: source, then join, then
            // concatenate. A source or join that yields null drops the node with a warning.
            val input = when {
                node.source != null -> spannableString(node, context, namespace, null)
                node.join != null -> joinedText(node.join!!, textStyle, namespace)
                node.concatenate != null -> {
                    val r = SpannableStringBuilder("")
                    // Each concatenated part is sized as its own text node with the same available
                    // space and only its styled string is kept; parts that fail or are excluded
                    // are left out without failing the whole.
                    for (item in node.concatenate!!) {
                        textItem(item, itemInfo, availableHeight, availableWidth, namespace)?.let { textItem ->
                            r.append(textItem.spannableString)
                        }
                    }
                    SpannableString(r)
                }
                else -> {
                    log.warn("No usable source, join or concatenate found on text node")
                    return@inContextWithNamespace null
                }
            } ?: run {
                log.warn("No text value found", null, mapOf("content" to node.content))
                return@inContextWithNamespace null
            }
            val backgroundColor = node.backgroundColor?.evaluate(context)?.let {
                this.color(it)
            }
            // maxWidth must evaluate once present. width is optional, and when present the padding
            // width is subtracted, so width here is the text's own width inside the padding.
            val maxWidth = node.maxWidth?.let { foo ->
                forceAsRounded(requireEvaluate(foo, node, "maxWidth", namespace))
            }
            val width = node.width?.evaluate(context)?.let { foo ->
                forceAsRounded(foo)
            }?.let {
                it - paddingEdgeInsets.width
            }
            // Line spacing is a rounded dp value converted to pixels and passed to StaticLayout as
            // the additive spacing, defaulting to 0. The multiplier defaults to 1.0, which leaves
            // line height unchanged.
            val lineSpacing = textStyle.lineSpacing?.evaluate(context)?.let { foo ->
                forceAsRounded(foo)
            }?.let { dpToPixels ->
                scaler.dpToPixels(dpToPixels)
            } ?: 0.0
            val lineHeightMultiplier = textStyle.lineHeightMultiplier?.evaluate(context)?.let {
                forceAsDouble(it)
            } ?: 1.0
            // Layout width: the padded width, else maxWidth, else the available width rounded down
            // minus the padding width rounded up. Example: 300.6 available and 20.4 of padding
            // give 300 - 21 = 279. The result is converted from dp to pixels when the layout is
            // built.
            val textSize = (width ?: maxWidth) ?: (floor(availableWidth) - ceil(paddingEdgeInsets.width))
            val fontSize = textStyle.font.fontDescriptor.size
            // Letter spacing arrives in dp, is converted to pixels and divided by the font size,
            // because TextPaint takes letter spacing in ems. Example: a value giving 2 pixels with
            // a font size of 16 becomes 0.125.
            val letterSpacing = textStyle.letterSpacing?.evaluate(context)?.let { foo ->
                scaler.dpToPixels(forceAsDouble(foo))
            }?.let {
                it / fontSize
            } ?: 0.0
            // The paint sets only anti-aliasing and letter spacing; typeface, size and color come
            // from the spans on the input, which StaticLayout applies while measuring.
            val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
                this.letterSpacing = letterSpacing.toFloat()
            }
            // The text is laid out with no line limit and no justification, with font padding
            // included and high-quality breaking with normal hyphenation; with unlimited lines,
            // the layout height covers every wrapped line.
            val staticLayout = StaticLayout.Builder
                .obtain(input, 0, input.length, paint, scaler.dpToPixels(textSize).toInt())
                .setLineSpacing(lineSpacing.toFloat(), lineHeightMultiplier.toFloat())
                .setIncludePad(true)
                .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
                .setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                .setMaxLines(Int.MAX_VALUE)
                .apply {
                    setJustificationMode(Layout.JUSTIFICATION_MODE_NONE)
                    // setUseLineSpacingFromFallbacks exists only from Android P, so older versions
                    // skip it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        setUseLineSpacingFromFallbacks(true)
                    }
                }
                .build()
            // Height is the height expression, else any extraHeight from the style plus the
            // layout's pixel height scaled back and rounded.
            val height = node.height?.evaluate(context)?.let { foo ->
                forceAsRounded(foo)
            } ?: (
                (textStyle.extraHeight?.evaluate(context)?.let { forceAsDouble(it) } ?: 0.0) + rounder(scaler.scalePixels(staticLayout.height.toDouble())).toDouble()
            )
            // Without a fixed width, the desired width is the unwrapped single-line width plus one
            // pixel, scaled back; the final width is the smaller of this and the layout's width,
            // so short text is not reported wider than its line.
            val desiredWidth = width
                ?: scaler.scalePixels((Layout.getDesiredWidth(input, paint) + 1).toDouble())
            // textFirstBaseline is the negated font ascent, and textLastBaseline is the measured
            // height minus the font descent.
            DisplayItem.Text(
                backgroundColor = backgroundColor ?: DisplayColorVariants.clear,
                id = node.id,
                firstBaseline = node.firstBaseline,
                fontDescriptor = textStyle.font.fontDescriptor,
                foregroundColor = textStyle.color,
                letterSpacing = letterSpacing,
                lineHeightMultiplier = lineHeightMultiplier,
                lineSpacing = lineSpacing,
                midY = node.midY,
                padding = paddingEdgeInsets,
                positionSwitch = node.positionSwitch,
                size = Size(rounder(min(desiredWidth, scaler.scalePixels(staticLayout.width.toDouble()))).toDouble(), height),
                tapTargets = node.collectTargets().mapNotNull { expr ->
                    expr.evaluate(context)
                },
                spannableString = input,
                textFirstBaseline = -textStyle.font.metrics.ascent.toDouble(),
                textLastBaseline = height - textStyle.font.metrics.descent.toDouble(),
                x = node.x,
                y = node.y
            ).apply {
                // Registered under its id like images and videos.
                id?.let {
                    namespace.set(it, this)
                }
            }
        }
    }

    /**
     * Error boundary for a fragment node; the fragment source expression is added to the log
     * context.
     */
    private fun fragmentItem(node: FragmentNode, itemInfo: ItemInfo, availableHeight: Double?, availableWidth: Double, columnSpan: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("fragment.source", node.source)
        try {
            return throwingFragmentItem(node, itemInfo, availableHeight, availableWidth, columnSpan, layoutModifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing fragment node", e)
        } finally {
            log.popContext()
        }
        return null
    }

    private fun throwingFragmentItem(node: FragmentNode, itemInfo: ItemInfo, availableHeight: Double?, availableWidth: Double, columnSpan: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }
            val sourceValue = node.source.evaluate(context)
            // The fragment source must evaluate to a string naming a fragment; anything else drops
            // the node with a warning.
            val fragmentName = sourceValue as? String
            if (fragmentName == null) {
                log.warn("Fragment source value was not string", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
                return@inContextWithNamespace null
            }
            log.addContextKey("fragment.source.name", fragmentName)
            try {
                // The first fragment layout with that name is used, and a missing name logs and
                // yields null. The fragment's root styling node is sized in this node's place with
                // the same space and namespace and no forced height, and the fragment name is
                // popped from the log context in finally.
                val fragment = layoutSpec.fragmentLayouts.firstOrNull {
                    it.name == fragmentName
                }
                if (fragment == null) {
                    log.warn("No fragment with name found")
                    null
                } else {
                    stylingItem(fragment.content, itemInfo, availableHeight, availableWidth, null, columnSpan, layoutModifiers, namespace)
                }
            } finally {
                log.popContext()
            }
        }
    }

    /**
     * Error boundary for a forEach node, logging under its source expression.
     */
    private fun forEachItem(node: ForEachNode, itemInfo: ItemInfo, availableWidth: Double, columnSpan: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        log.addContextKey("forEach.source", node.source)
        try {
            return throwingForEachItem(node, itemInfo, availableWidth, columnSpan, layoutModifiers, namespace)
        } catch (e: Exception) {
            log.warn("Error processing foreach node", e)
        } finally {
            log.popContext()
        }
        return null
    }

    private fun throwingForEachItem(node: ForEachNode, itemInfo: ItemInfo, availableWidth: Double, columnSpan: Int, layoutModifiers: StylingLayoutModifiers, namespace: SplitNamespace): DisplayItem.Styling? {
        return inContextWithNamespace(namespace) { context ->
            if (!evaluateIncludeIf(node.includeIf, log, context)) {
                return@inContextWithNamespace null
            }
            // The source must evaluate to a list; each element becomes one wrapper styling item
            // holding that element's rendered content.
            val sourceValue = node.source.evaluate(context)
            val nodeData = sourceValue as? List<*> ?: run {
                log.warn("ForEach source was not a list", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
                return@inContextWithNamespace null
            }
            // Articles pass their list layout style on to every wrapper and to the outer item.
            val listLayoutStyle = (itemInfo as? ItemInfo.Article)?.info?.article?.listLayoutStyleType
            val children = mutableListOf<DisplayItem.Styling>()
            for ((index, dataItem) in nodeData.withIndex()) {
                // Each element is sized under bindings for foreachIndex, foreachItem and
                // foreachCount, inside a new SplitNamespace built from the current one and an
                // empty map. Example: a list of three gives three wrappers with indexes 0, 1 and 2
                // and a count of 3. Content children get no available height and the forEach
                // node's available width.
                val childStylingItem = Bindings.makeWithNames(
                    mapOf(
                        "foreachIndex" to index,
                        "foreachItem" to dataItem,
                        "foreachCount" to nodeData.size
                    ),
                    context
                ).run(SplitNamespace(namespace, emptyMap())) { namespace ->
                    DisplayItem.Styling(
                        anchor = null,
                        backgroundColor = DisplayColorVariants.clear,
                        bindings = emptyList(),
                        borderColor = null,
                        borderWidth = null,
                        childLayout = DisplayItem.Styling.ChildLayout.LinearVertical,
                        columnSpan = columnSpan,
                        children = node.content.content.flatMap { child ->
                            displayItem(
                                child,
                                itemInfo,
                                availableHeight = null,
                                availableWidth,
                                columnSpan,
                                layoutModifiers,
                                namespace
                            )
                        },
                        cornerRadius = 0.0,
                        float = null,
                        height = null,
                        id = null,
                        listLayoutStyle = listLayoutStyle,
                        maxY = null,
                        minHeight = null,
                        padding = EdgeInsets.zero,
                        positionSwitch = null,
                        rowScrollEnabled = false,
                        scrollBackground = null,
                        shadow = null,
                        squeezeOrder = emptyList(),
                        sticky = null,
                        tapTargets = emptyList(),
                        width = null,
                        x = null,
                        y = null
                    )
                } as DisplayItem.Styling?
                if (childStylingItem != null) {
                    // A null wrapper is skipped, so the output can have fewer children than the
                    // list has elements.
                    children.add(childStylingItem)
                }
            }
            // An unset childLayout means vertical stacking; flowHorizontal without a width only
            // warns.
            val childLayout = when (node.childLayout) {
                ChildLayout.LINEAR_VERTICAL, null -> {
                    DisplayItem.Styling.ChildLayout.LinearVertical
                }
                ChildLayout.FLOW_HORIZONTAL -> {
                    if (node.width == null) {
                        log.warn("No width specified for foreach node with flowHorizontal childLayout")
                    }
                    node.flowAlignment.takeIf {
                        it != null && it != FlowAlignment.CENTER
                    }.let {
                        DisplayItem.Styling.ChildLayout.FlowHorizontal(FlowAlignment.CENTER)
                    }
                }
            }
            // The outer item is a bare container with a clear background, no padding and no id;
            // only the child layout, the children and an optional width come from the node, and a
            // null width value leaves it open.
            DisplayItem.Styling(
                anchor = null,
                backgroundColor = DisplayColorVariants.clear,
                bindings = emptyList(),
                borderColor = null,
                borderWidth = null,
                childLayout = childLayout,
                columnSpan = columnSpan,
                children = children,
                cornerRadius = 0.0,
                float = null,
                height = null,
                id = null,
                listLayoutStyle = listLayoutStyle,
                maxY = null,
                minHeight = null,
                padding = EdgeInsets.zero,
                positionSwitch = null,
                rowScrollEnabled = false,
                scrollBackground = null,
                shadow = null,
                squeezeOrder = emptyList(),
                sticky = null,
                tapTargets = emptyList(),
                width = node.width?.let { foo ->
                    optionalEvaluate(foo, node, "width", namespace)?.let { forceAsRounded(it) }
                },
                x = null,
                y = null
            )
        }
    }

    // Joined text and text span methods

    private fun joinedText(joinNode: TextNodeJoin, textStyle: DisplayTextStyle, namespace: SplitNamespace): SpannableString? {
        // Builds one styled string from a list: for each element, joinValue is set in the
        // namespace and every node in each is rendered and appended, with the separator between
        // elements. A null source, a non-list source or a null separator returns null, which drops
        // the text node.
        val context = makeEvaluationContext(namespace)
        val sourceValue = joinNode.source.evaluate(context) ?: run {
            log.warn("No source value found for text join")
            return null
        }
        val sourceArray = sourceValue as? List<*> ?: run {
            log.warn("Text join source must be an array, was $sourceValue")
            return null
        }
        val separatorValue = joinNode.separator.evaluate(context) ?: run {
            log.warn("No separator value found for text join")
            return null
        }
        val result = SpannableStringBuilder("")
        for ((index, joinValue) in sourceArray.withIndex()) {
            // A separator precedes every element but the first. Example: three elements give
            // element, separator, element, separator, element. A separator that cannot be turned
            // into styled text aborts the whole join with null.
            if (index + 1 > 1) {
                result.append(makeSeparatorSpannableString(separatorValue, textStyle) ?: return null)
            }
            namespace.set("joinValue", joinValue)
            // Log context for the element is pushed only for a non-null element, and this flag
            // makes the matching pop happen only then, keeping the log stack balanced.
            val hasJoinValue = joinValue != null
            if (joinValue != null) {
                log.addContext(
                    mapOf(
                        "joinValue" to joinValue,
                        "joinValue.type" to joinValue.javaClass
                    )
                )
            }
            for (node in joinNode.each) {
                log.addContext(
                    mapOf(
                        "join.node.source" to node.source.toString()
                    )
                )
                // A node that renders nothing for this element is skipped, while the element's
                // other nodes still append.
                spannableString(node, context, namespace, textStyle)?.let {
                    result.append(it)
                }
                log.popContext()
            }
            if (hasJoinValue) {
                log.popContext()
            }
        }
        return SpannableString(result)
    }

    /**
     * Renders a text node that has a source into one styled string, applying the resolved text
     * style and an optional link as spans over the whole text.
     */
    private fun spannableString(
        node: TextNode,
        context: EvaluationContext,
        namespace: SplitNamespace,
        textStyle: DisplayTextStyle?
    ): SpannableString? {
        // Nodes without a source render nothing here.
        val source = node.source ?: return null
        val textStyleValue = node.textStyle.evaluate(context) ?: run {
            log.warn("No text style found", null, mapOf("expression" to node.textStyle))
            return null
        }
        // A null style value returns null outright, but a value of an unrecognized type, or a
        // TextStyle that fails to convert, falls back to the passed textStyle, which lets join
        // nodes inherit the enclosing style; with neither, the result is null.
        val usedTextStyle = when (textStyleValue) {
            is EvaluationNamespaceTextStyleWrapper -> textStyleValue.textStyle
            is TextStyle -> DisplayTextStyle.make(textStyleValue, log, typefaceMetrics, context)
            is DisplayTextStyle -> textStyleValue
            else -> null
        } ?: textStyle ?: run {
            log.warn("No text style found", null, mapOf("expression" to node.textStyle))
            return null
        }
        val sourceValue = source.evaluate(context)
        // Without a format, longs and ints go through the number formatter and strings pass as
        // they are, while other values silently give null. With a format, dates use formatDate,
        // article wrappers use formatText, longs are number-formatted, and any other value or
        // failed format logs and gives null; ints are not accepted when a format is set.
        val string = when (val format = node.format) {
            null -> when (sourceValue) {
                is Long -> numberFormatter.format(sourceValue)
                is Int -> numberFormatter.format(sourceValue)
                is String -> sourceValue
                else -> null
            } ?: return null
            else -> when (sourceValue) {
                is Date -> formatDate(sourceValue, format, namespace) ?: run {
                    log.warn("Failed to format date", null, mapOf("date" to sourceValue, "format" to format))
                    return null
                }
                is EvaluationNamespaceArticleWrapper -> formatText(sourceValue.article, format, namespace) ?: run {
                    log.warn("Failed to format text", null, mapOf("article" to sourceValue.article, "format" to format))
                    return null
                }
                is Long -> numberFormatter.format(sourceValue)
                else -> null
            } ?: run {
                log.warn("Unsupported format source value type", null, mapOf("sourceValue" to (sourceValue ?: "(null)")))
                return null
            }
        }

        // Every span covers the whole string, so one node gives uniformly styled text; the text
        // size is the style's font size scaled to pixels.
        val spanned = SpannableStringBuilder(string).apply {
            this.setSpan(AlignmentSpan.Standard(usedTextStyle.alignment.layoutAlignment), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(CustomTypefaceSpan(usedTextStyle.font.fontDescriptor.typeface), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            this.setSpan(AbsoluteSizeSpan(scaler.scaleTextSizeToPixels(usedTextStyle.font.fontDescriptor.size).toInt()), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            // The foreground color takes the light variant in light color mode and the dark
            // variant in any other mode.
            this.setSpan(
                ForegroundColorSpan(
                    if (viewInfo.colorMode == ColorMode.LIGHT) usedTextStyle.color.light else usedTextStyle.color.dark
                ),
                0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // A link that evaluates to a string makes the whole string clickable; other values add
            // no link.
            node.link?.let { link ->
                (link.evaluate(context) as? String)?.let { href ->
                    setSpan(CustomClickableSpan(href), 0, string.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
        return SpannableString(spanned)
    }

    /**
     * Turns a join separator into styled text: an already styled string is used as given, a plain
     * string gets the join's text style spans, and anything else logs and returns null.
     */
    private fun makeSeparatorSpannableString(value: Any?, textStyle: DisplayTextStyle): SpannableString? {
        return when (value) {
            is SpannableString -> {
                value
            }
            is String -> {
                SpannableString(value).apply {
                    this.setSpan(AlignmentSpan.Standard(textStyle.alignment.layoutAlignment), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    this.setSpan(CustomTypefaceSpan(textStyle.font.fontDescriptor.typeface), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    this.setSpan(AbsoluteSizeSpan(scaler.scaleTextSizeToPixels(textStyle.font.fontDescriptor.size).toInt()), 0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    this.setSpan(
                        ForegroundColorSpan(
                            if (viewInfo.colorMode == ColorMode.LIGHT) textStyle.color.light else textStyle.color.dark
                        ),
                        0, value.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            else -> {
                log.warn("Text join separator must be a string or an attributed string, was $value")
                null
            }
        }
    }

    /**
     * Formats a date with the referenced format without treating it as date-only; any throwable is
     * logged and becomes null, which spannableString reports as a failed date.
     */
    private fun formatDate(date: Date, formatReference: String, namespace: EvaluationNamespace): String? {
        return try {
            dateFormatters.formatDate(date, false, formatReference, makeEvaluationContext(namespace))
        } catch (e: Throwable) {
            log.warn("Failed to format date", e, mapOf("formatReference" to formatReference))
            null
        }
    }

    /**
     * Formats an article's date for a text node, combining it with the updated date when the two
     * format differently.
     */
    private fun formatText(article: NewsArticle, formatReference: String, namespace: EvaluationNamespace): String? {
        // The builtin.newsDateFormat reference bypasses the format table and uses the article date
        // formatter directly.
        if (formatReference == "builtin.newsDateFormat") {
            return this.articleDateFormatter.formatDate(article)
        }
        // An article without a date yields an empty string rather than null, so the text node
        // still renders.
        val articleDate = article.date ?: return ""
        var updatedDateFormatted = ""
        val context = makeEvaluationContext(namespace)
        val articleDateFormatted = try {
            dateFormatters.formatDate(articleDate, articleDate.isDateOnly(), formatReference, context)
        } catch (e: Throwable) {
            log.warn("Error formatting date", e)
            ""
        }
        // A failed or empty article date makes the whole result null, even when an updated date
        // exists.
        if (articleDateFormatted.isEmpty()) {
            return null
        }
        try {
            // The updated date is formatted with isUpdateDate and articleDate added to the
            // namespace, so format expressions can read them; a null or throwing result leaves the
            // updated part empty.
            article.updatedDate?.let { updatedDate ->
                updatedDateFormatted = dateFormatters.formatDate(
                    updatedDate,
                    updatedDate.isDateOnly(),
                    formatReference,
                    makeEvaluationContext(
                        SplitNamespace(
                            namespace,
                            mapOf(
                                "isUpdateDate" to true,
                                "articleDate" to articleDate
                            )
                        )
                    )
                ) ?: updatedDateFormatted
            }
        } catch (e: Throwable) {
            log.warn("Error formatting updated date", e)
        }
        // Example: an article date and an updated date that format to the same text show once;
        // differing texts are combined by the localized placeholder string, article date first.
        return if (updatedDateFormatted.isEmpty() || updatedDateFormatted == articleDateFormatted) {
            articleDateFormatted
        } else {
            localeContext.getString(R.string.ui_article_news_updated_data_placeholder, articleDateFormatted, updatedDateFormatted)
        }
    }

    /**
     * Resolves each gradient stop color through the namespace and color conversion, throwing
     * InvalidColorException on a missing value or an unconvertible color. Colors and positions are
     * both taken from gradient.colors in the same order, so stop n pairs color n with position n.
     */
    private fun displayGradient(gradient: ParsedGradient, namespace: SplitNamespace): DisplayGradient {
        val gradientColors = gradient.colors.map { gradientColor ->
            val value = namespace.value(gradientColor.color) ?: throw InvalidColorException(gradientColor)
            this.color(value) ?: throw InvalidColorException(value)
        }
        val startPoint = LayoutPoint.fromGradientPoint(gradient.startPoint)
        val endPoint = LayoutPoint.fromGradientPoint(gradient.endPoint)
        val displayGradientType = DisplayGradientType.fromGradientKind(gradient.kind)
        return DisplayGradient(
            startPoint,
            endPoint,
            displayGradientType,
            gradientColors,
            gradient.colors.map { it.position }
        )
    }

    /**
     * Converts a padding spec into EdgeInsets: one value for every side, a horizontal and vertical
     * pair, or four separate sides, each side resolved through padding.
     */
    private fun edgeInsets(elementPadding: ElementPadding, namespace: EvaluationNamespace): EdgeInsets {
        return when (elementPadding) {
            is ElementPadding.Single -> {
                EdgeInsets.uniform(padding(elementPadding.padding, namespace))
            }
            is ElementPadding.Directional -> {
                val horizontal = padding(elementPadding.horizontal, namespace)
                val vertical = padding(elementPadding.vertical, namespace)
                EdgeInsets.directional(horizontal = horizontal, vertical = vertical)
            }
            is ElementPadding.AllSides -> {
                val top = padding(elementPadding.top, namespace)
                val right = padding(elementPadding.right, namespace)
                val bottom = padding(elementPadding.bottom, namespace)
                // The left value goes into the leading position of the EdgeInsets constructor,
                // whose order is top, leading, bottom, right.
                val leading = padding(elementPadding.left, namespace)
                EdgeInsets(top, leading, bottom, right)
            }
        }
    }

    /**
     * Fixed paddings are scaled from their unit; expressions are evaluated and converted to a
     * double, and a null result logs and becomes 0.0 so the other sides still apply.
     */
    private fun padding(value: ParsedPadding, namespace: EvaluationNamespace): Double {
        return when (value) {
            is ParsedPadding.Value -> {
                scaler.scale(value.amount, value.unit)
            }
            is ParsedPadding.Expression -> {
                value.expr.evaluate(makeEvaluationContext(namespace))?.let {
                    forceAsDouble(it)
                } ?: run {
                    log.warn("Nil value for padding expression, returning 0", null, mapOf("expression" to value.expr))
                    0.0
                }
            }
        }
    }

    // Namespace methods

    private fun layoutColumnSpan(layout: ItemLayout, namespace: EvaluationNamespace): Int? {
        // Evaluates the layout's column span with the expression in the log context. A null value,
        // a non-numeric value or an evaluation error logs and returns null, which skips the item.
        log.addContextKey("expression", layout.content.columnSpan)
        try {
            val context = makeEvaluationContext(namespace)
            val value = layout.content.columnSpan.evaluate(context) ?: run {
                log.warn("Null value for columnSpan")
                return null
            }
            val doubleValue = asDouble(value) ?: run {
                log.warn("Could not cast column span value to double", null, mapOf("value" to value))
                return null
            }
            // Rounds to the nearest whole span with ties going up: 2.4 gives 2 and 2.5 gives 3.
            return doubleValue.roundToInt()
        } catch (e: Exception) {
            log.warn("Error evaluating columnSpan", e)
            return null
        } finally {
            log.popContext()
        }
    }

    /**
     * Makes a fresh, unpooled context for one-off evaluations, used by optionalEvaluate,
     * requireEvaluate, padding, column span, joins and date formatting.
     */
    private fun makeEvaluationContext(namespace: EvaluationNamespace): EvaluationContext {
        return DefaultContext(assetAccess, dateFormatters, fonts, scaler, namespace, typefaceMetrics)
    }

    /**
     * Builds a context whose namespace can be replaced later, which is what lets
     * inContextWithNamespace reuse it.
     */
    private fun makeMutableNamespaceContext(namespace: EvaluationNamespace): MutableNamespaceContext {
        return MutableNamespaceContext(assetAccess, dateFormatters, fonts, scaler, namespace, typefaceMetrics)
    }

    // Reuses a pooled evaluation context and resets its namespace once the body has run
    private fun <T> inContextWithNamespace(namespace: EvaluationNamespace, body: (context: EvaluationContext) -> T): T {
        // Takes the most recently returned context from the pool, or makes a new one when the pool
        // is empty.
        val context = evaluationContexts.removeLastOrNull()?.also { context ->
            context.namespace = namespace
        } ?: makeMutableNamespaceContext(namespace)

        val result = body(context)
        // Clearing the namespace stops a pooled context from holding on to this item's namespace
        // while it waits in the pool.
        context.namespace = EmptyNamespace
        evaluationContexts.add(context)
        return result
    }

    /**
     * Evaluates an optional expression: an absent expression gives null, and any throwable is
     * logged with the node and field name and then rethrown, so the caller's error boundary still
     * drops the node.
     */
    private fun <Node> optionalEvaluate(expression: ExpressionTreeNode?, node: Node, field: String, namespace: EvaluationNamespace): Any? {
        if (expression == null) {
            return null
        }
        return try {
            expression.evaluate(makeEvaluationContext(namespace))
        } catch (error: Throwable) {
            log.warn("Evaluation error", error, mapOf("node" to node, "field" to field, "expression" to expression))
            throw error
        }
    }

    /**
     * Like optionalEvaluate but through the expression's requireEvaluate, so the result is
     * non-null; failures are logged with the node and field and rethrown.
     */
    private fun <Node> requireEvaluate(expression: ExpressionTreeNode, node: Node, field: String, namespace: EvaluationNamespace): Any {
        return try {
            expression.requireEvaluate(makeEvaluationContext(namespace))
        } catch (error: Exception) {
            log.warn("Evaluation error", error, mapOf("node" to node, "field" to field, "expression" to expression))
            throw error
        }
    }

    // Helper methods

    private fun color(value: Any?): DisplayColorVariants? {
        // Converts an evaluated value into light and dark colors: a plain Int or a Color applies
        // to both modes, spec ColorVariants are converted, and ready variants pass through.
        // Anything else, null included, logs and returns null.
        return when (value) {
            is DisplayColorVariants -> value
            is Int -> DisplayColorVariants(value, value)
            is ColorVariants -> DisplayColorVariants.specColors(value)
            is Color -> DisplayColorVariants(value.asColorInt, value.asColorInt)
            else -> {
                log.warn("Can't convert a value to a color", null, mapOf("value" to value))
                null
            }
        }
    }

    /**
     * Converts any numeric value to a double and snaps it with the screen rounder.
     */
    private fun forceAsRounded(value: Any): Double {
        return rounder(forceAsDouble(value)).toDouble()
    }

    /**
     * isFallback records whether the content came from the fallback image, which keeps a fallback
     * drawable's intrinsic width out of the width calculation.
     */
    private data class ImageSelectionInfo(val imageContent: DisplayItem.Image.ImageContent, val isFallback: Boolean)

    companion object {
        /**
         * Builds a SizeCalculator from the layout specification and platform services; the fonts
         * are created once from the spec and shared by the evaluation contexts, the constant names
         * and the calculator itself.
         */
        fun make(
            analytics: Analytics,
            articleDateFormatter: NewsArticleDateFormatting,
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            scaler: ValueScaler,
            screenLayouter: ScreenLayouter,
            sharedState: SharedState,
            typefaceMetrics: TypefaceMetrics,
            viewInfo: ViewInfo,
            savedArticles: SavedArticles,
            sdkIntegrations: SDKIntegrations
        ): SizeCalculator {
            val fonts = Fonts(layoutSpec.fonts)
            // A context with an empty namespace is handed to the layout selector through its
            // closure, giving layout selection this context's services without any namespace
            // names.
            val mutableContext = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                scaler = scaler,
                namespace = EmptyNamespace,
                typefaceMetrics = typefaceMetrics
            )
            val layoutSelector = LayoutSelector(
                layoutSpec,
                log,
                SizeCalculatorCompanionMakeLayoutSelectorClosure(mutableContext),
                screenLayouter
            )
            // The constant namespace holds the standard names built from the same services and the
            // screen's background color variants; every item namespace in displayItem is built on
            // top of it.
            val constantNamespace = MapNamespace(
                makeStandardNames(
                    assetAccess = assetAccess,
                    dateFormatters = dateFormatters,
                    fonts = fonts,
                    functionEnvironment = functionEnvironment,
                    log = log,
                    layoutSpec = layoutSpec,
                    scaler = scaler,
                    screenLayouter = screenLayouter,
                    typefaceMetrics = typefaceMetrics,
                    variants = screenLayouter.backgroundColor
                )
            )
            // The rounder comes from the screen layouter, so every size rounded in this class
            // snaps the way the screen layouter defines.
            return SizeCalculator(
                analytics = analytics,
                articleDateFormatter = articleDateFormatter,
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = fonts,
                layoutSelector = layoutSelector,
                layoutSpec = layoutSpec,
                log = log,
                rounder = screenLayouter.makeRounder(),
                savedArticles = savedArticles,
                scaler = scaler,
                screenLayouter = screenLayouter,
                sdkIntegrations = sdkIntegrations,
                sharedState = sharedState,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                constantNamespace = constantNamespace
            )
        }
    }

}
