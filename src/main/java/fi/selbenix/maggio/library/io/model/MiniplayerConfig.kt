package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.appconfig.ColorGroup

/**
 * Data class to hold miniplayer related config.
 */
data class MiniplayerConfig(
        val backgroundColor: ColorGroup?,
        val tintColor: ColorGroup?,
        val progressColor: ColorGroup?,
        val progressBarColor: ColorGroup?
)
