/*
 * Models laid-out display elements as a sealed tree: text, image, rectangle, styled container,
 * video and spacer, with Styling holding child items of any variant. Every variant except Spacer
 * implements EvaluationNamespace, so layout expressions can read its dimensions by name through
 * get. The shared accessors nodeId and nodeSize, and the resizing helper limitHeight, switch
 * exhaustively over all six variants, so a new variant must be added to each of them. limitHeight
 * builds copies through the data class copy functions instead of changing the receiver.
 */
package fi.selbenix.maggio.library.n3k

import android.graphics.drawable.Drawable
import android.text.SpannableString
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.FloatSide
import fi.selbenix.common.appconfig.n3k.FlowAlignment
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.appconfig.n3k.RectangleNode
import fi.selbenix.common.appconfig.n3k.StylingContentNode
import fi.selbenix.common.appconfig.n3k.TextNode
import fi.selbenix.common.appconfig.n3k.VideoNode
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import kotlin.math.max
import kotlin.math.min

sealed class DisplayItem {

    /**
     * Elements are typed as Any. Video always supplies a single IgnoreTap.INSTANCE, and Spacer
     * supplies an empty list.
     */
    abstract val tapTargets: List<Any>

    /**
     * Only Spacer has no id field and yields null here; for the other variants the id itself may
     * also be null.
     */
    val nodeId: String?
        get() = when (this) {
            is Text -> id
            is Image -> id
            is Rectangle -> id
            is Styling -> id
            Spacer -> null
            is Video -> id
        }

    /**
     * Styling yields null even though it has width and height fields, because those are separate
     * nullable Doubles rather than a Size.
     */
    val nodeSize: Size?
        get() = when (this) {
            is Text -> size
            is Image -> size
            is Rectangle -> size
            is Styling -> null
            Spacer -> null
            is Video -> size
        }

    /**
     * Clamps only the height into the range from zero to the smaller of the current height and the
     * limit; width is kept. For example, height 120 with limit 80 gives 80, height 50 with limit
     * 80 stays 50, and a limit of -10 gives 0. Spacer and Styling come back unchanged, so a
     * Styling height is never limited here.
     */
    fun limitHeight(height: Double): DisplayItem {
        return when (this) {
            is Image -> this.copy(
                size = Size(size.width, max(0.0, min(size.height, height)))
            )
            is Rectangle -> this.copy(
                size = Size(size.width, max(0.0, min(size.height, height)))
            )
            Spacer -> this
            is Styling -> this
            is Text -> this.copy(
                size = Size(size.width, max(0.0, min(size.height, height)))
            )
            is Video -> this.copy(
                size = Size(size.width, max(0.0, min(size.height, height)))
            )
        }
    }

    data class Text(
        val backgroundColor: DisplayColorVariants,
        val id: String?,
        val firstBaseline: ExpressionTreeNode?,
        val fontDescriptor: FontDescriptor,
        val foregroundColor: DisplayColorVariants,
        val letterSpacing: Double,
        val lineHeightMultiplier: Double,
        val lineSpacing: Double,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<TextNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTargets: List<Any>,
        val spannableString: SpannableString,
        val textFirstBaseline: Double,
        val textLastBaseline: Double,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Names other than these four return null. The padded forms add padding.width or
         * padding.height to the size, so width 100 with a padding width of 16 gives 116.
         */
        override fun get(name: String): Any? =
            when (name) {
                "height" -> size.height
                "width" -> size.width
                "widthWithPadding" -> size.width + padding.width
                "heightWithPadding" -> size.height + padding.height
                else -> null
            }
    }

    data class Image(
        val backgroundColor: DisplayColorVariants,
        val content: ImageContent,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val mode: ImageNode.Mode,
        val imageCrop: ImageNode.Crop,
        val padding: EdgeInsets,
        val positionSwitch: List<ImageNode.ConditionalPositionNode>?,
        val size: Size,
        val sizeParameters: ImageNode.SizeParameters,
        override val tapTargets: List<Any>,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Holds either a URL to load or a Drawable that is already available. The image and url
         * accessors below each return non-null for exactly one of these cases.
         */
        sealed class ImageContent {
            data class URL(val url: java.net.URL) : ImageContent()
            data class Image(val image: Drawable) : ImageContent()
        }

        /**
         * Null when the content is a URL.
         */
        val image: Drawable?
            get() = (content as? ImageContent.Image)?.image

        val url: java.net.URL?
            get() = (content as? ImageContent.URL)?.url

        /**
         * Unlike Text, exposes no padded dimensions, so asking for widthWithPadding returns null.
         */
        override fun get(name: String): Any? =
            when (name) {
                "height" -> size.height
                "width" -> size.width
                else -> null
            }
    }

    data class Rectangle(
        val background: Background,
        val id: String?,
        val midY: ExpressionTreeNode?,
        val positionSwitch: List<RectangleNode.ConditionalPositionNode>?,
        val size: Size,
        override val tapTargets: List<Any>,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Fills the rectangle with either colour variants or a gradient.
         */
        sealed class Background {
            data class Color(val color: DisplayColorVariants) : Background()
            data class Gradient(val gradient: DisplayGradient) : Background()
        }

        override fun get(name: String): Any? =
            when (name) {
                "height" -> size.height
                "width" -> size.width
                else -> null
            }
    }

    /**
     * anchor is a var and belongs to the primary constructor, so it takes part in equals and
     * hashCode. Changing it after the item is stored in a hashed collection changes how that item
     * is looked up.
     */
    data class Styling(
        var anchor: String?,
        val backgroundColor: DisplayColorVariants,
        val bindings: List<Map<String, ExpressionTreeNode>>,
        val borderColor: DisplayColorVariants?,
        val borderWidth: Double?,
        val childLayout: ChildLayout,
        val cornerRadius: Double,
        val children: List<DisplayItem>,
        val columnSpan: Int,
        val float: FloatSide?,
        val height: Double?,
        val id: String?,
        val listLayoutStyle: NewsListCellLayoutStyle?,
        val maxY: ExpressionTreeNode?,
        val minHeight: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<StylingContentNode.ConditionalPositionNode>?,
        val rowScrollEnabled: Boolean,
        val scrollBackground: DisplayColorVariants?,
        val shadow: DisplayShadow?,
        val sizingNames: Map<String, Any> = mapOf(),
        val squeezeOrder: List<String>,
        val sticky: Sticky?,
        override val tapTargets: List<Any>,
        val width: Double?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Children are either stacked vertically or flowed horizontally using the given
         * FlowAlignment.
         */
        sealed class ChildLayout {
            data object LinearVertical : ChildLayout()
            data class FlowHorizontal(
                val flowAlignment: FlowAlignment
            ) : ChildLayout()
        }

        /**
         * Unlike the other variants, x and y come back as ExpressionTreeNode objects or null, not
         * numbers, and width and height may be null. Callers must therefore handle several result
         * types.
         */
        override fun get(name: String): Any? =
            when (name) {
                "x" -> x
                "y" -> y
                "width" -> width
                "height" -> height
                else -> null
            }
    }

    data class Video(
        val backgroundColor: DisplayColorVariants,
        val content: VideoContent,
        val fallbackImages: List<FallbackImage>?,
        val id: String?,
        val loop: Boolean,
        val midY: ExpressionTreeNode?,
        val padding: EdgeInsets,
        val positionSwitch: List<VideoNode.ConditionalPositionNode>?,
        val size: Size,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?
    ) : DisplayItem(), EvaluationNamespace {
        /**
         * Video content is currently only available as a URL.
         */
        sealed interface VideoContent {
            data class URL(val url: java.net.URL) : VideoContent
        }

        /**
         * Declared in the class body, not in the constructor, so it is left out of equals,
         * hashCode and copy, and every Video has the same value.
         */
        override val tapTargets: List<IgnoreTap> = listOf(IgnoreTap.INSTANCE)

        override fun get(name: String): Any? =
            when (name) {
                "height" -> size.height
                "width" -> size.width
                else -> null
            }
    }

    /**
     * Uses its own ImageContent type, separate from Image.ImageContent, so values of one cannot be
     * passed where the other is expected. blurhash is optional.
     */
    data class FallbackImage(
        val content: ImageContent,
        val blurhash: String?
    ) {
        sealed class ImageContent {
            data class URL(val url: java.net.URL) : ImageContent()
            data class Image(val image: Drawable) : ImageContent()
        }
    }

    /**
     * Has no id and no size, so nodeId and nodeSize return null for it, and limitHeight returns
     * the same instance.
     */
    data object Spacer : DisplayItem() {
        override val tapTargets: List<Any> = listOf()
    }
}
