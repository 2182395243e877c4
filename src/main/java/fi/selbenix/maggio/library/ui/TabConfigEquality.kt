/*
 * Lets a tab be matched against a tab configuration and gives its position.
 */
package fi.selbenix.maggio.library.ui

import fi.selbenix.maggio.library.model.TabConfiguration

interface TabConfigEquality {
    fun matches(other: TabConfiguration): Boolean

    val position: Int
}
