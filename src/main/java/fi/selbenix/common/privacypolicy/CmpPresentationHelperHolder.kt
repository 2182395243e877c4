/*
 * Forwards showView and removeView to whichever helper is assigned to presentationHelper; while
 * that is null, both calls do nothing.
 */
package fi.selbenix.common.privacypolicy

import android.view.View

object CmpPresentationHelperHolder: CmpPresentationHelper {
    var presentationHelper: CmpPresentationHelper? = null

    override fun removeView(view: View) {
        presentationHelper?.removeView(view)
    }

    override fun showView(view: View) {
        presentationHelper?.showView(view)
    }
}
