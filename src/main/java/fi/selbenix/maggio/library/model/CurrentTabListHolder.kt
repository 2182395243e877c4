package fi.selbenix.maggio.library.model

/**
 * A holder object for the currently used [TabConfiguration] lists, keyed by string.
 */
object CurrentTabListHolder {
    /**
     * Java callers get a static getter and setter; this one map is shared process-wide.
     */
    @JvmStatic
    var tabsConfiguration: MutableMap<String, Array<TabConfiguration>> = mutableMapOf()
}
