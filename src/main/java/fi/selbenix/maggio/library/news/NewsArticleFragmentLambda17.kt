/*
 * Forwards a View to NewsArticleFragment.applyWindowInsets, returning whatever it returns.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class NewsArticleFragmentLambda17 : (View) -> Any? {
    override fun invoke(view: View): Any? {
        return NewsArticleFragment.applyWindowInsets(view)
    }
}
