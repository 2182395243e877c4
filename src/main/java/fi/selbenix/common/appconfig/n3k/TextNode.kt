/*
 * Holds a text element's layout, style and tap settings as expression trees; only content and
 * textStyle are required. positionSwitch lists alternate position expressions, each guarded by its
 * own condition.
 */
package fi.selbenix.common.appconfig.n3k

data class TextNode(
    val backgroundColor: ExpressionTreeNode?,
    val content: TextNodeContent,
    val firstBaseline: ExpressionTreeNode?,
    val format: String?,
    val height: ExpressionTreeNode?,
    val id: String?,
    val includeIf: ExpressionTreeNode?,
    val link: ExpressionTreeNode?,
    val maxWidth: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val textStyle: ExpressionTreeNode,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {

    /**
     * Each cast yields null unless content is that variant, so at most one of these three is
     * non-null.
     */
    val concatenate = (content as? TextNodeContent.Concatenate)?.concatenate
    val join = (content as? TextNodeContent.Join)?.join
    val source = (content as? TextNodeContent.Source)?.source

    /**
     * Only condition is required; any of its position fields may be null.
     */
    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val firstBaseline: ExpressionTreeNode?,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
