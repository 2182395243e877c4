package fi.selbenix.maggio.library.ui

/**
 * The identifiers of the top bar's buttons that the app config names.
 */
object TopBarButtonIds {
    private val toggleButtonIds = setOf("Bookmark")

    /** A toggle button shows one of two images, by its on/off state. */
    fun isToggleButton(identifier: String): Boolean = identifier in toggleButtonIds
}
