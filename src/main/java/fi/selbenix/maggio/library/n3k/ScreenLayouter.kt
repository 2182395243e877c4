/*
 * Picks a screen layout from a layout specification and turns it into the geometry used to place
 * content: centred root bounds, a column grid, column origins and widths. The companion make
 * builds the layouter in stages. It selects the first layout whose conditional holds and fills a
 * name map with self, colors, standard functions, macros and the text-size multiplier. It then
 * evaluates bindings against that map, merges their values, and evaluates columns and background
 * color in the resulting context. The instance derives bounds, numberOfColumns and origin from
 * viewInfo, screenLayout.rootWidth and columns on each read. Through get it exposes the column
 * count, view width and content-area width by name to expression evaluation.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutColor
import fi.selbenix.common.appconfig.n3k.LayoutModifiers
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.appconfig.n3k.ScreenLayout
import fi.selbenix.common.appconfig.n3k.ScreenLayoutContentNode
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min

/**
 * Holds the evaluated state of one selected screen layout; a null columns makes every geometry
 * member fall back to a single column spanning the bounds.
 */
class ScreenLayouter(
    val assetAccess: AssetAccess,
    val bindings: Bindings,
    val columns: Columns?,
    val dateFormatters: DateFormatters,
    val functionEnvironment: FunctionEnvironment,
    val layoutSpec: LayoutSpecification,
    val scaler: ValueScaler,
    val screenLayout: ScreenLayoutContentNode,
    val typefaceMetrics: TypefaceMetrics,
    val viewInfo: ViewInfo,
    val backgroundColor: DisplayColorVariants?
) : EvaluationNamespace {

    /**
     * Width spanned by a run of columns, including the separators between them but not the side
     * margins. A columnCount of zero or less means all columns that fit, and the count is capped
     * at MAX_COLUMNS. With width 100 and separator 10, three columns give 300 + 20 = 320.
     */
    fun availableWidth(columnCount: Int): Double {
        if (columns == null) {
            return bounds.width
        }
        val limitedColumnCount = min(
            if (columnCount <= 0) numberOfColumns else columnCount,
            MAX_COLUMNS
        )
        val columnWidth = columns.width * limitedColumnCount
        val separatorWidth = columns.separator * (limitedColumnCount - 1)
        return columnWidth + separatorWidth
    }

    // ---------------------------------------------------------------------------------------------

    override fun get(name: String): Any? {
        // Names this layouter answers as an evaluation namespace; width is the raw view width, not
        // the narrowed bounds width, and any other name yields null.
        return when (name) {
            "columnCount" -> numberOfColumns
            "width" -> viewInfo.bounds.width
            "contentAreaWidth" -> availableWidth(numberOfColumns)
            else -> null
        }
    }

    // ---------------------------------------------------------------------------------------------

    companion object {
        fun make(
            assetAccess: AssetAccess,
            dateFormatters: DateFormatters,
            functionEnvironment: FunctionEnvironment,
            layoutSpec: LayoutSpecification,
            log: StylingLog,
            sectionInfo: FeedSectionInfo,
            viewInfo: ViewInfo,
            textSizeMultiplier: Double,
            typefaceMetrics: TypefaceMetrics
        ): ScreenLayouter? {
            // The first context has no font families and an empty namespace; it serves only to
            // test screen-layout conditionals, before colors, macros and bindings exist.
            val scaler = ValueScaler(viewInfo.scale, textSizeMultiplier)
            val evaluationContext = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = Fonts(families = listOf()),
                scaler = scaler,
                namespace = MapNamespace(),
                typefaceMetrics = typefaceMetrics
            )

            // Layouts are tried in spec order and the first whose conditional holds wins; with no
            // match make returns null and nothing else is built.
            val selectedScreenLayout = layoutSpec.screenLayouts.firstOrNull {
                evaluateConditional(
                    expressionTree = it.conditional,
                    functionEnvironment = functionEnvironment,
                    info = viewInfo,
                    log = log,
                    function = evaluationContext::withOverlayNamespace
                )
            } ?: return null

            val selectedContentModel = selectedScreenLayout.content

            val assetPackImages = EvaluationNamespaceAssetImageLoader(
                assetAccess = assetAccess,
                valueScaler = scaler
            )

            // Later putAll calls overwrite earlier keys, so on a name clash standard functions
            // beat colors, macros beat functions, textSizeMultiplier beats macros, and binding
            // values, added last, beat everything.
            val namespace = mutableMapOf<String, Any?>(
                "self" to mutableMapOf(
                    "rootWidth" to (selectedContentModel.rootWidth ?: viewInfo.bounds.width),
                    "assetPackImages" to assetPackImages,
                    "section" to sectionInfo,
                    "view" to viewInfo
                )
            )

            // Each spec color becomes a name-to-variants pair; spreading them into mapOf keeps the
            // last pair when two colors share a name.
            val allLocalColors = layoutSpec.colors.map { it: LayoutColor ->
                it.name to DisplayColorVariants.specColors(it.variants)
            }.toTypedArray()
            namespace.putAll(
                makeNamespaceMapWithStringListToAny(
                    mapOf(
                        *allLocalColors
                    )
                )
            )
            namespace.putAll(makeStandardFunctionsMap(functionEnvironment))
            namespace.putAll(Templates(layoutSpec).macros)
            namespace["textSizeMultiplier"] = textSizeMultiplier

            val bindingsEvaluationContext =
                DefaultContext(
                    assetAccess = assetAccess,
                    dateFormatters = dateFormatters,
                    fonts = Fonts.make(layoutSpec),
                    scaler = scaler,
                    namespace = MapNamespace(namespace),
                    typefaceMetrics = typefaceMetrics
                )
            // Bindings are evaluated against the name map built so far; their results are merged
            // into the map only afterwards.
            val bindings = Bindings.tryWithSpec(
                spec = layoutSpec,
                log = log,
                evaluationContext = bindingsEvaluationContext
            )

            namespace.putAll(bindings.values)

            // Columns and background color are evaluated in this later context, after the binding
            // values were added, so their expressions can refer to binding names.
            val finalEvaluationContext = bindingsEvaluationContext.withOverlayNamespace(
                names = MapNamespace(namespace)
            )

            return ScreenLayouter(
                assetAccess = assetAccess,
                bindings = bindings,
                columns = makeColumns(selectedScreenLayout, log, finalEvaluationContext),
                dateFormatters = dateFormatters,
                functionEnvironment = functionEnvironment,
                layoutSpec = layoutSpec,
                scaler = scaler,
                screenLayout = selectedContentModel,
                typefaceMetrics = typefaceMetrics,
                viewInfo = viewInfo,
                backgroundColor = makeBackgroundColor(
                    layout = selectedScreenLayout,
                    log = log,
                    context = finalEvaluationContext
                )
            )
        }

        private fun makeBackgroundColor(
            layout: ScreenLayout,
            log: StylingLog,
            context: EvaluationContext
        ): DisplayColorVariants? {
            // A layout without a background color expression yields null without logging.
            val expression = layout.content.backgroundColor ?: return null

            return try {
                // A null result also yields null without a warning; a value of any other type is
                // logged and dropped.
                evaluate(expression, context)?.let {
                    when (it) {
                        is DisplayColorVariants -> it
                        else -> {
                            log.warn("Expected a DisplayColorVariants value as background color, found $it")
                            null
                        }
                    }
                }
            } catch (cause: Exception) {
                // Evaluation failures are logged together with the layout content and turned into
                // null, so a bad color expression leaves the layout without a background instead
                // of failing make.
                log.warn(
                    "Failed to evaluate background color for screen layout",
                    cause,
                    mapOf("screenLayout.content" to layout.content)
                )
                null
            }
        }
    }

// -------------------------------------------------------------------------------------------------

    val bounds: LayoutRect
        get() {
            val viewBounds = viewInfo.bounds
            // A positive rootWidth narrows the bounds to that width, centred horizontally in the
            // view; a zero, negative or missing value keeps the view bounds. With view width 1000
            // and rootWidth 800, diffX is 200, so x is 100 and width is 800.
            var newWidth = screenLayout.rootWidth
            newWidth?.let { if (it <= 0) newWidth = null }
            newWidth?.let {
                val diffX = viewBounds.width - it
                return LayoutRect(
                    x = diffX / 2,
                    y = viewBounds.y,
                    width = viewBounds.width - diffX,
                    height = viewBounds.height
                )
            }
            return viewBounds
        }

    val numberOfColumns: Int
        get() {
            // Without columns, or with a column width too small to count, the grid is a single
            // column.
            if (columns == null || columns.width < 0.0001) {
                return 1
            }

            val bounds = bounds
            // Counts one column plus as many column-and-separator steps as fit in the width left
            // after both side margins and that first column. With width 800, sides 20, column 100
            // and separator 10, ceil(660) / floor(110) = 6, giving 7 columns that fill 7*100 +
            // 6*10 = 760. Unlike availableWidth, this count is not capped at MAX_COLUMNS.
            return 1 + floor((
                    ceil(
                        bounds.width - 2 * columns.sides - columns.width
                    ) / floor(columns.width + columns.separator)
                    )).toInt()
        }

    val origin: LayoutPoint
        get() {
            val bounds = bounds
            // With columns, the x coordinate is the side margin alone, while y still comes from
            // the bounds.
            columns ?: return bounds.origin
            return LayoutRect.point(columns.sides, bounds.y)
        }

    /**
     * Left edge of a column: the side margin plus one column-and-separator step per preceding
     * column. With sides 20, width 100 and separator 10, index 2 starts at 20 + 200 + 20 = 240.
     * Index 0 and a missing grid both return origin.x.
     */
    fun originX(columnIndex: Int): Double {
        if (columnIndex == 0) {
            return origin.x
        }

        val cols = columns ?: return origin.x
        return cols.sides + columnIndex * cols.width + columnIndex * cols.separator
    }

    // Returns the rule of the first conditional rule that holds, with 'self' bound to
    // rootWidth (falling back to the view width), view and columnCount; null if none matches.

    val smallGroupItemReordering: LayoutModifiers.SmallGroupItemReordering.Rule?
        get() {
            // Returns null when the spec has no small-group reordering modifier.
            val reorderSmallGroupItems = layoutSpec.layoutModifiers.reorderSmallGroupItems
                ?: return null
            val rootWidth = screenLayout.rootWidth ?: viewInfo.bounds.width
            val self = mapOf(
                "rootWidth" to rootWidth,
                "view" to viewInfo,
                "columnCount" to numberOfColumns
            )
            // This namespace holds only self, the standard functions and binding values, not
            // colors or macros; a binding named self replaces the self map.
            val namespace = mutableMapOf<String, Any?>()
            namespace["self"] = self
            namespace.putAll(makeStandardFunctionsMap(functionEnvironment))
            namespace.putAll(bindings.values)
            // The context and its fonts are rebuilt on every read of this property.
            val context = DefaultContext(
                assetAccess = assetAccess,
                dateFormatters = dateFormatters,
                fonts = Fonts.make(layoutSpec),
                scaler = scaler,
                namespace = MapNamespace(namespace),
                typefaceMetrics = typefaceMetrics
            )

            return reorderSmallGroupItems.rules
                .firstOrNull { evaluateConditional(it.condition, context) }
                ?.rule
        }

    // ---------------------------------------------------------------------------------------------

    fun makeRounder(): (Double) -> Double = makeRound(viewInfo.scale)
}
