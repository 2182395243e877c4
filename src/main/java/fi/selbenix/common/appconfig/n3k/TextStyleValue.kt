/*
 * Immutable text style settings: size must be an expression tree, the spacing and height
 * expressions may be null, and the other fields are fixed values.
 */
package fi.selbenix.common.appconfig.n3k

data class TextStyleValue(
  val alignment: TextAlignment,
  val color: ColorVariantsOrReference,
  val extraHeight: ExpressionTreeNode?,
  val family: String,
  val letterSpacing: ExpressionTreeNode?,
  val lineHeightMultiplier: ExpressionTreeNode?,
  val lineSpacing: ExpressionTreeNode?,
  val size: ExpressionTreeNode,
  val style: FontStyle,
  val weight: Int,
)
