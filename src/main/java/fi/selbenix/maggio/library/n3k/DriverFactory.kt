/*
 * Builds a Driver for one view by wiring per-view inputs to the factory's long-lived dependencies.
 * One set of date formatters, function environment, value scaler, analytics and shared state is
 * created per call and passed to both the placement and size calculators. If no screen layout
 * matches the view, a warning is logged and null is returned before the scaler, context or
 * calculators are built.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.appconfig.n3k.LayoutSpecification
import fi.selbenix.common.interfaces.Clock
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.news.NewsArticleDateFormatting

/**
 * As a data class, two factories are equal when all six dependencies are equal; these are reused
 * unchanged by every makeDriver call.
 */
public data class DriverFactory(
    val articleDateFormatter: NewsArticleDateFormatting,
    val clock: Clock,
    val eventWriter: EventWriter,
    val typefaceMetrics: TypefaceMetrics,
    val savedArticles: SavedArticles,
    val sharedStateStorage: SharedStateStorage,
) {
    fun makeDriver(
        assetAccess: AssetAccess,
        layoutSpec: LayoutSpecification,
        log: StylingLog,
        sdkIntegrations: SDKIntegrations,
        sectionInfo: FeedSectionInfo,
        targetWidthPx: Double,
        userIsSignedInProvider: UserIsSignedInProvider,
        viewInfo: ViewInfo
    ): Driver? {
        // These formatters come only from the layout specification and are shared by the layouter,
        // default context and both calculators.
        val formatters = DateFormatters.makeFromLayoutSpec(layoutSpec = layoutSpec)

        val functionEnvironment = LiveFunctionEnvironment(userIsSignedInProvider = userIsSignedInProvider)

        val screenLayouter = ScreenLayouter.make(
            assetAccess = assetAccess,
            dateFormatters = formatters,
            functionEnvironment = functionEnvironment,
            layoutSpec = layoutSpec,
            log = log,
            sectionInfo = sectionInfo,
            viewInfo = viewInfo,
            textSizeMultiplier = targetWidthPx,
            typefaceMetrics = typefaceMetrics
        )
        // Everything below depends on a layouter, so a view without a matching screen layout
        // yields no driver. The check also smart-casts screenLayouter to non-null for the rest of
        // the method.
        if (screenLayouter == null) {
            log.warn(
                message = "Couldn't find a screen layout for view",
                context = mapOf("viewInfo" to viewInfo)
            )
            return null
        }

        // One scaler is shared by the default context, the placement calculator and the size
        // calculator, so all three scale values the same way.
        val valueScaler = ValueScaler(screenScale = viewInfo.scale, textScale = targetWidthPx)
        // The base context starts with no font families and the empty namespace.
        val defaultContext = DefaultContext(
            assetAccess = assetAccess,
            dateFormatters = formatters,
            fonts = Fonts(families = listOf()),
            scaler = valueScaler,
            namespace = EmptyNamespace,
            typefaceMetrics = typefaceMetrics
        )

        val analytics = Analytics(eventWriter = eventWriter)
        val sharedState = SharedState(sharedStateStorage = sharedStateStorage)

        val columnCalculator = ColumnPositionCalculator(screenLayouter = screenLayouter)

        // makeContext is a bound reference, so every context this calculator builds comes from
        // this default context through withOverlayNamespace. The rounder is taken from the same
        // layouter.
        val placementCalculator = PlacementCalculator(
            analytics = analytics,
            assetAccess = assetAccess,
            dateFormatters = formatters,
            functionEnvironment = functionEnvironment,
            layoutSpec = layoutSpec,
            log = log,
            makeContext = defaultContext::withOverlayNamespace,
            rounder = screenLayouter.makeRounder(),
            scaler = valueScaler,
            screenLayouter = screenLayouter,
            sdkIntegrations = sdkIntegrations,
            sharedState = sharedState,
            typefaceMetrics = typefaceMetrics
        )

        val sizeCalculator = SizeCalculator.make(
            analytics = analytics,
            articleDateFormatter = articleDateFormatter,
            assetAccess = assetAccess,
            dateFormatters = formatters,
            functionEnvironment = functionEnvironment,
            layoutSpec = layoutSpec,
            log = log,
            scaler = valueScaler,
            screenLayouter = screenLayouter,
            sharedState = sharedState,
            typefaceMetrics = typefaceMetrics,
            viewInfo = viewInfo,
            savedArticles = savedArticles,
            sdkIntegrations = sdkIntegrations
        )

        // The driver holds the same sharedState instance that both calculators were given.
        return Driver(
            columnCalc = columnCalculator,
            log = log,
            placementCalculator = placementCalculator,
            screenLayouter = screenLayouter,
            sharedState = sharedState,
            sizeCalculator = sizeCalculator
        )
    }
}
