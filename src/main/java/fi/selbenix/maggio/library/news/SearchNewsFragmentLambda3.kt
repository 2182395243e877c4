/*
 * Forwards each click to SearchNewsFragment.onViewClicked with the clicked view.
 */
package fi.selbenix.maggio.library.news

import android.view.View

class SearchNewsFragmentLambda3 : View.OnClickListener {
    override fun onClick(view: View) {
	        SearchNewsFragment.onViewClicked(view = (view))
	    }
}
