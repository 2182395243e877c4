/*
 * Gives layout nodes a closed set of kinds, most wrapping one payload node, so a when over them
 * can be exhaustive.
 */
package fi.selbenix.common.appconfig.n3k

/**
 * A data binding layout.
 */
sealed class LayoutNode {
    /**
     * Carries no payload, so one shared instance serves every spacer.
     */
    object Spacer : LayoutNode()
    data class Image(val node: ImageNode) : LayoutNode()
    data class Text(val node: TextNode) : LayoutNode()
    data class ContainerContent(val node: ContainerContentNode) : LayoutNode()
    data class Video(val node: VideoNode) : LayoutNode()
    data class Rectangle(val node: RectangleNode) : LayoutNode()
    data class ForEach(val node: ForEachNode) : LayoutNode()
    data class Fragment(val node: FragmentNode) : LayoutNode()
    data class StylingContent(val node: StylingContentNode) : LayoutNode()
}
