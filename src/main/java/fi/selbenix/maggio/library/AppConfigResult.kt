package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.io.model.AppConfig

/**
 * The app config that the app starts with, and whether it changed in the last update.
 */
sealed class AppConfigResult {
    abstract val appConfig: AppConfig

    data class Updated(override val appConfig: AppConfig) : AppConfigResult()
    data class NotUpdated(override val appConfig: AppConfig) : AppConfigResult()
}
