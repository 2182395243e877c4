/*
 * Function1 shared by three call sites. classId picks how the capture and the argument are cast
 * and which static handler gets them, and that handler's result is returned.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.UpdatableUiTokenProvider
import fi.selbenix.maggio.library.news.News3000LayoutViewProvider
import fi.selbenix.maggio.library.news.savedarticles.SavedArticlesService
import java.net.URL

public final class `StandaloneApp$$ExternalSyntheticLambda14`(
    @JvmField public val classId: Int,
    @JvmField public val capture: Any?
) : Function1<Any?, Any?> {
    // Dispatches to the lambda body selected by classId.
    @Suppress("UNCHECKED_CAST")
    public final override fun invoke(p0: Any?): Any? {
        // Ids 0 and 1 are matched exactly. Any other id goes to the branch that expects a URL
        // argument rather than a string.
        return when (classId) {
            0 -> StandaloneApp.savedArticlesCallback(this.capture as SavedArticlesService, p0 as String)
            // The generic part of this cast is not checked at runtime, so a callback with a
            // different parameter type fails only when it is actually called.
            1 -> UpdatableUiTokenProvider.`setupListener$lambda$0`(
                this.capture as Function1<String, Unit>,
                p0 as String)
            else -> News3000LayoutViewProvider.urlCallback(this.capture as News3000LayoutViewProvider, p0 as URL)
        };
    }
}
