/*
 * Bundles one tab configuration each for bookmarks, downloads and settings.
 */
package fi.selbenix.maggio.library.model

public class SpecialTabsConfiguration(
    public val bookmarks: SpecialTabConfig,
    public val downloads: SpecialTabConfig,
    public val settings: SpecialTabConfig,
) {
    /**
     * Underscore-wrapped string keys, one per special tab, usable without an instance.
     */
    public companion object {
        public const val BOOKMARKS: String = "_bookmarks_"
        public const val DOWNLOADS: String = "_downloads_"
        public const val SETTINGS: String = "_settings_"
    }
}
