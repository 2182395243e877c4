/*
 * Stores a container content node together with its styling and layout settings, held as
 * unevaluated expression trees. It only holds data and meets TappableNode through the overridden
 * tapTarget and tapTargets fields.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * Only bindings, columnSpan, content and squeezeOrder are non-null; each other setting may be
 * absent.
 */
data class StylingContentNode(
    val anchor: ExpressionTreeNode?,
    val backgroundColor: ExpressionTreeNode?,
    val bindings: List<Map<String, ExpressionTreeNode>>,
    val borderColor: ExpressionTreeNode?,
    val borderWidth: ExpressionTreeNode?,
    val cornerRadius: ExpressionTreeNode?,
    val columnSpan: ExpressionTreeNode,
    val content: ContainerContentNode,
    val float: FloatSide?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val minHeight: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    val rowScrollEnabled: ExpressionTreeNode?,
    val scrollBackgroundColor: ExpressionTreeNode?,
    val shadow: ElementShadow?,
    val squeezeOrder: List<String>,
    val sticky: Sticky?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {
    /**
     * One positionSwitch entry: a condition expression paired with x and y expressions, either of
     * which may be null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
