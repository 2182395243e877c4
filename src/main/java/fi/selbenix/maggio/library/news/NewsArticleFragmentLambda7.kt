/*
 * Hands each FragmentPresenter to NewsArticleFragment.onPresenterCreated and returns that call's
 * result unchanged.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

class NewsArticleFragmentLambda7 : (FragmentPresenter) -> Any? {
    override fun invoke(presenter: FragmentPresenter): Any? {
        return NewsArticleFragment.onPresenterCreated(presenter)
    }
}
