package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log

/**
 *  Configures the behaviour of the top bar in Article View with
 *  regard to scrolling.
 */
internal sealed class ArticleViewTopBarScrollBehavior {
    /**
     *  Top bar stays visible at all times.
     */
    internal object AlwaysVisible : ArticleViewTopBarScrollBehavior() {
        internal const val KEY: String = "always_visible"
    }

    /**
     *  Top bar shrinks to a mini version and controls are hidden.
     */
    internal object ShrinkAndHideControlsOnScroll : ArticleViewTopBarScrollBehavior() {
        internal const val KEY: String = "shrink_and_hide_controls_on_scroll"
    }

    internal companion object {
        /**
         *  Parse a @param key into one of the behaviours, or fallback to the default.
         */
        fun parse(key: String?): ArticleViewTopBarScrollBehavior {
            return when (key) {
                AlwaysVisible.KEY -> AlwaysVisible
                ShrinkAndHideControlsOnScroll.KEY -> ShrinkAndHideControlsOnScroll
                null -> AlwaysVisible
                else -> {
                    Log.warn("Unknown ArticleViewTopBarScrollBehavior value: $key")
                    AlwaysVisible
                }
            }
        }
    }
}
