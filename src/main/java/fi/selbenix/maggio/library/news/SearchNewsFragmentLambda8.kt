/*
 * Passes each FragmentPresenter it receives to SearchNewsFragment.onPresenterCreated and keeps no
 * state of its own.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.ui.FragmentPresenter

class SearchNewsFragmentLambda8 : (FragmentPresenter) -> Unit {
    override fun invoke(p1: FragmentPresenter) {
	        SearchNewsFragment.onPresenterCreated(presenter = (p1))
	    }
}
