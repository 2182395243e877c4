/*
 * Holds springboard tabs as a Serializable value; Java serialization throws if the list or any tab
 * is not serializable.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import fi.selbenix.maggio.library.ui.SpringboardTab
import java.io.Serializable

data class SpringboardTabsInfo(
    val productTags: List<SpringboardTab>,
) : Serializable
