/*
 * Immutable description of a video element, where only source is required and size, position,
 * looping, inclusion and background are optional expression trees.
 */
package fi.selbenix.common.appconfig.n3k

data class VideoNode(
  val backgroundColor: ExpressionTreeNode?,
  val fallbackImages: List<DataNode>?,
  val height: ExpressionTreeNode?,
  val id: String?,
  val includeIf: ExpressionTreeNode?,
  val loop: ExpressionTreeNode?,
  val maxY: ExpressionTreeNode?,
  val midY: ExpressionTreeNode?,
  val padding: ElementPadding?,
  val positionSwitch: List<ConditionalPositionNode>?,
  val source: ExpressionTreeNode,
  val width: ExpressionTreeNode?,
  val x: ExpressionTreeNode?,
  val y: ExpressionTreeNode?,
) {
  /**
   * Pairs a required condition with optional midY, x and y expressions, which match the position
   * fields VideoNode itself carries.
   */
  data class ConditionalPositionNode(
    val condition: ExpressionTreeNode,
    val midY: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
  )
}
