package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName
import fi.selbenix.common.ui.ScaledImageUrlProvider

/**
 * An image in a data binding layout: its [source] (a URL, or a drawable), how it fills its frame ([mode],
 * [imageCrop]) and what size the image is asked for ([sizeParameters]).
 */
data class ImageNode(
    val backgroundColor: ExpressionTreeNode?,
    val fallbackImage: ExpressionTreeNode?,
    val height: ExpressionTreeNode?,
    val id: String?,
    @SerializedName("imageCrop")
    private val _imageCrop: Crop?,
    val includeIf: ExpressionTreeNode?,
    val maxY: ExpressionTreeNode?,
    val midY: ExpressionTreeNode?,
    @SerializedName("mode")
    private val _mode: Mode?,
    val padding: ElementPadding?,
    val positionSwitch: List<ConditionalPositionNode>?,
    @SerializedName("sizeParameters")
    private val _sizeParameters: SizeParameters?,
    val source: ExpressionTreeNode,
    override val tapTarget: ExpressionTreeNode?,
    override val tapTargets: List<ExpressionTreeNode>?,
    val width: ExpressionTreeNode?,
    val x: ExpressionTreeNode?,
    val y: ExpressionTreeNode?,
) : TappableNode {

    val mode: Mode get() = _mode ?: Mode.FILL
    val imageCrop: Crop get() = _imageCrop ?: Crop.NONE
    val sizeParameters: SizeParameters get() = _sizeParameters ?: SizeParameters.LAYOUT

    enum class Mode(val scaledImageMode: ScaledImageUrlProvider.ScaledImageMode) {
        @SerializedName("fit")
        FIT(ScaledImageUrlProvider.ScaledImageMode.FIT),
        @SerializedName("fill")
        FILL(ScaledImageUrlProvider.ScaledImageMode.CROP),
    }

    enum class Crop {
        @SerializedName("none")
        NONE,
        @SerializedName("circle")
        CIRCLE,
    }

    /**
     * The size asked from the image server: the laid out size, one that covers the screen, or none.
     */
    enum class SizeParameters {
        @SerializedName("layout")
        LAYOUT,
        @SerializedName("screen")
        SCREEN,
        @SerializedName("none")
        NONE,
    }

    data class ConditionalPositionNode(
        val condition: ExpressionTreeNode,
        val midY: ExpressionTreeNode?,
        val x: ExpressionTreeNode?,
        val y: ExpressionTreeNode?,
    )
}
