/*
 * Picks the layout for one list item by testing the specification's conditional expressions in
 * order. layout() builds one evaluation context per call and shares it across every condition
 * tested for that item. The item kind decides which layout list is searched. Each condition goes
 * to the conditional overload for that item's info type, which overlays a "self" namespace holding
 * the item's values and the screen layouter under "root".
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ItemLayout
import fi.selbenix.common.appconfig.n3k.LayoutSpecification

class LayoutSelector(
    private val layoutSpec: LayoutSpecification,
    private val log: StylingLog,
    private val makeContext: (EvaluationNamespace) -> EvaluationContext,
    private val screenLayouter: ScreenLayouter,
) {

    /**
     * Returns Ignore, a Layout wrapping the first matching entry, or NotFound when no entry
     * matches or the list is empty.
     */
    fun layout(itemInfo: ItemInfo, namespace: EvaluationNamespace): SelectedLayout {
        val context = makeContext(namespace)
        return when (itemInfo) {
            is ItemInfo.Article -> {
                // When ignoreArticles is null, the safe call gives null and == true is false, so
                // selection continues. A condition that throws also counts as false, so the
                // article is not ignored.
                if (layoutSpec.ignoreArticles
                        ?.let { conditional(it, itemInfo.info, context) } == true
                ) {
                    SelectedLayout.Ignore
                } else {
                    // Entries are tried in list order and the search stops at the first match. For
                    // example, with conditions [false, true, true] the second entry is chosen and
                    // the third is never evaluated.
                    layoutSpec.articleLayouts
                        .firstOrNull { conditional(it.conditional, itemInfo.info, context) }
                        ?.let { SelectedLayout.Layout(it) }
                        ?: SelectedLayout.NotFound
                }
            }

            is ItemInfo.Title -> {
                // Titles and banner ads use the same first-match rule, with no ignore step.
                layoutSpec.titleLayouts
                    .firstOrNull { conditional(it.conditional, itemInfo.info, context) }
                    ?.let { SelectedLayout.Layout(it) }
                    ?: SelectedLayout.NotFound
            }

            is ItemInfo.BannerAd -> {
                layoutSpec.bannerLayouts
                    .firstOrNull { conditional(it.conditional, itemInfo.info, context) }
                    ?.let { SelectedLayout.Layout(it) }
                    ?: SelectedLayout.NotFound
            }
        }
    }

    /**
     * Banner conditions see the banner info and the screen layouter through the "self" namespace,
     * overlaid on the shared context.
     */
    private fun conditional(
        conditional: ExpressionTreeNode,
        bannerAdInfo: BannerAdInfo,
        context: EvaluationContext,
    ): Boolean {
        val titleInfoNamespace =
            MapNamespace(mapOf("titleInfo" to bannerAdInfo, "root" to screenLayouter))
        val namespace = MapNamespace(mapOf("self" to titleInfoNamespace))
        val localContext = context.withOverlayNamespace(namespace)

        // Catching every exception means one malformed expression only rules out its own entry and
        // does not abort the whole selection.
        return try {
            conditional.evaluateConditional(localContext)
        } catch (e: Exception) {
            // A conditional that fails to evaluate counts as not matching.
            log.warn(
                "Error evaluating layout conditional for title",
                e,
                mapOf("conditional" to conditional),
            )
            false
        }
    }

    /**
     * Conditions can read self.titleInfo and self.root, and the overlay is rebuilt from the
     * current item's values for each evaluation.
     */
    private fun conditional(
        conditional: ExpressionTreeNode,
        titleInfo: TitleInfo,
        context: EvaluationContext,
    ): Boolean {
        val titleInfoNamespace =
            MapNamespace(mapOf("titleInfo" to titleInfo, "root" to screenLayouter))
        val namespace = MapNamespace(mapOf("self" to titleInfoNamespace))
        val localContext = context.withOverlayNamespace(namespace)

        return try {
            conditional.evaluateConditional(localContext)
        } catch (e: Exception) {
            // A conditional that fails to evaluate counts as not matching.
            log.warn(
                "Error evaluating layout conditional for title",
                e,
                mapOf("conditional" to conditional),
            )
            false
        }
    }

    private fun conditional(
        conditional: ExpressionTreeNode,
        articleInfo: ArticleInfo,
        context: EvaluationContext,
    ): Boolean {
        // The article is wrapped in EvaluationNamespaceArticleWrapper before being exposed as
        // self.article, while articleInfo is exposed unwrapped beside it.
        val article = EvaluationNamespaceArticleWrapper(articleInfo.article)
        val namespace = MapNamespace(
            mapOf(
                "article" to article,
                "articleInfo" to articleInfo,
                "root" to screenLayouter
            )
        )

        // Expose the values under the "self" namespace.
        val namespace1 = MapNamespace(mapOf("self" to namespace))
        val namespace2 = context.withOverlayNamespace(namespace1)
        return try {
            conditional.evaluateConditional(namespace2)
        } catch (e: Exception) {
            // A conditional that fails to evaluate counts as not matching.
            log.warn(
                "Error evaluating layout conditional for article",
                e,
                mapOf("conditional" to conditional),
            )
            false
        }
    }

}
