package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

/**
 * Allows modification of how a layout is rendered.
 *
 * @property forceUniformHeightInCarousel Forces all the items in a carousel to have the same height.
 * @property reorderSmallGroupItems Conditional rules for reordering the items of small groups.
 */
data class LayoutModifiers(
    val forceUniformHeight: List<UniformHeightGroup> = emptyList(),
    val forceUniformHeightInCarousel: Boolean = false,
    val removeAdjacentPlaceholderImages: AdjacentPlaceholderImageRemoval?,
    val reorderSmallGroupItems: SmallGroupItemReordering?,
) {
    data class SmallGroupItemReordering(val rules: List<ConditionalRule>) {
        data class ConditionalRule(
            val condition: ExpressionTreeNode,
            val rule: Rule,
        )

        enum class Rule {
            @SerializedName("flowTwoColumns")
            FLOW_TWO_COLUMNS,
        }
    }

    data class AdjacentPlaceholderImageRemoval(val id: List<String>)
    data class UniformHeightGroup(
        val listLayoutStyle: String,
        val requireCollection: Boolean,
    )
}
