/*
 * Recognises issue-bookmark extras on an intent and opens the issue through EditionBookmarkOpener
 * once EditionOpeningInfo has parsed the bundle.
 */
package fi.selbenix.maggio.library.notifications

import android.content.Intent
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

internal class IntentIssueBookmarkOpener {
    private val editionBookmarkOpener = EditionBookmarkOpener()

    /**
     * && binds tighter than ||, so this accepts a guid, or a title plus a product tag, each with a
     * positive page; getInt returns 0 for a missing page, so a guid without a page fails.
     */
    fun checkIssueBookmarkFromIntent(intent: Intent): Boolean {
        val bundle = intent.extras ?: return false
        return bundle.getString("issue-guid") != null
                && bundle.getInt("issue-page") > 0
                || bundle.getString("issue-title") != null
                && bundle.getString("issue-product-tag") != null
                && bundle.getInt("issue-page") > 0
    }

    fun openIssueFromIntent(intent: Intent) {
        val bundle = intent.extras ?: return
        val openingInfo = EditionOpeningInfo.fromBundle(bundle)
        // A null parse result opens nothing.
        openingInfo?.let(editionBookmarkOpener::openIssue)
    }
}
