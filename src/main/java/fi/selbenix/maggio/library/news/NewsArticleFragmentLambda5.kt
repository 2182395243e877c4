/*
 * Click listener shared by two fragment types; the kind given at construction picks which static
 * handler gets the fragment and the clicked view.
 */
package fi.selbenix.maggio.library.news

import android.view.View
import androidx.fragment.app.Fragment
import fi.selbenix.maggio.library.ui.editions.EditionOpenerFragment

class NewsArticleFragmentLambda5(
    val fragment: Fragment,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Kind 0 belongs to NewsArticleFragment, any other kind to EditionOpenerFragment
        when (kind) {
            // Both casts throw ClassCastException if kind and fragment type disagree.
            0 -> NewsArticleFragment.onShareButtonClicked(fragment as NewsArticleFragment, view)
            else -> EditionOpenerFragment.onEditionClicked(fragment as EditionOpenerFragment, view)
        }
    }
}
