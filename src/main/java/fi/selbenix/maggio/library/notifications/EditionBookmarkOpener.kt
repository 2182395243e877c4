/*
 * Opens an edition from its opening info by running the interactive opener's call inside a
 * coroutine launched from the main scope.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

class EditionBookmarkOpener {
    fun openIssue(openingInfo: EditionOpeningInfo) {
        Scopes.main.launchWithOuterScope {
            editionsInteractiveOpener.openEdition(openingInfo)
        }
    }

    /**
     * Initialized at construction, so it is ready before any openIssue call.
     */
    private val editionsInteractiveOpener = EditionsInteractiveOpener()
}
