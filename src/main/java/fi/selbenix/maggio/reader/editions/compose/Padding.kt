/*
 * Holds four edge insets as floats, with an Int constructor that converts each side.
 */
package fi.selbenix.maggio.reader.editions.compose

data class Padding(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    /**
     * Sum of the horizontal insets, worked out once at construction.
     */
    var width: Float = left + right
    var height: Float = top + bottom

    constructor(left: Int, top: Int, right: Int, bottom: Int) :
        this(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat())

    companion object {
        val Zero = Padding(0f, 0f, 0f, 0f)
    }
}
