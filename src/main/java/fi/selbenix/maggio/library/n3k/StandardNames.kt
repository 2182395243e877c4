/*
 * Builds the name table used for layout evaluation. Standard functions, layouter bindings and
 * template macros go in first, and a context over those names plus the spec colors then resolves
 * the spec's text styles. Colors, text styles, date formats, an optional section background and
 * the text scale are added last, replacing any earlier entry with the same name.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal fun makeStandardNames(
    assetAccess: AssetAccess,
    dateFormatters: DateFormatters,
    fonts: Fonts,
    functionEnvironment: FunctionEnvironment,
    log: StylingLog,
    layoutSpec: LayoutSpecification,
    scaler: ValueScaler,
    screenLayouter: ScreenLayouter,
    typefaceMetrics: TypefaceMetrics,
    variants: DisplayColorVariants?,
): Map<String, Any?> {
    val map = mutableMapOf<String, Any?>()
    map.putAll(makeStandardFunctionsMap(functionEnvironment))
    map.putAll(screenLayouter.bindings.values)
    map.putAll(Templates(layoutSpec).macros)

    // Spec colors sit in their own namespace so that text styles can resolve them before the
    // colors are merged into map.
    val specColors = makeNamespaceMapWithStringListToAny(
        mapOf(*layoutSpec.colors.map { it.name to DisplayColorVariants.specColors(it.variants) }.toTypedArray()),
    )
    val context = DefaultContext(
        assetAccess,
        dateFormatters,
        fonts,
        scaler,
        SplitNamespace(MapNamespace(map), specColors),
        typefaceMetrics,
    )
    val specTextStyles: MutableMap<String, Any?> = mutableMapOf()
    // Any style for which make returns null is dropped rather than stored as null.
    layoutSpec.textStyles.mapNotNull { (name, spec) ->
        val style = DisplayTextStyle.make(spec, log, typefaceMetrics, context) ?: return@mapNotNull null
        name to EvaluationNamespaceTextStyleWrapper(style)
    }.forEach { (name, textStyle) ->
        specTextStyles[name] = textStyle
    }

    variants?.let {
        map["sectionBackgroundColor"] = it
    }
    map.putAll(specColors)
    map.putAll(specTextStyles)
    map.putAll(dateFormatters.specDateFormats)
    map["textSizeMultiplier"] = scaler.textScale

    return map
}
