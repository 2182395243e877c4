/*
 * Maps a two-dimensional size to portrait or landscape, each orientation holding a lowercase text
 * label.
 */
package fi.selbenix.maggio.reader.editions.analytics

import android.graphics.PointF

enum class EditionsReaderOrientation(
    val description: String,
) {
    Portrait("portrait"),
    Landscape("landscape"),
    ;

    companion object {
        fun fromSize(size: PointF): EditionsReaderOrientation {
            // Equal values, e.g. 800 by 800, give Landscape.
            return if (size.x < size.y) {
                Portrait
            } else {
                Landscape
            }
        }
    }
}
