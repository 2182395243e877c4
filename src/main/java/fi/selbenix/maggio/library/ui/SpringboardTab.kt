package fi.selbenix.maggio.library.ui

import java.io.Serializable

/**
 * A library tab that a springboard links to: the tab's identifier and the product tags that the tab shows.
 */
class SpringboardTab(
    val identifier: String,
    val productTags: Array<String>,
) : Serializable
