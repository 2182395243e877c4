package fi.selbenix.maggio.library.ui

/** Information to style a background circle for a settings item. */
data class SettingsBackgroundConfig(
    /** The radius of the background circle. */
    val radius: Float,
    /** The color for the background circle. */
    val color: Int,
    /** The width of the stroke around the background circle. */
    val strokeWidth: Float,
    /** The color of the stroke around the background circle. */
    val strokeColor: Int,
)
