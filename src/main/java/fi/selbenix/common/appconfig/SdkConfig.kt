/*
 * Bound on the config type that AppconfigDownload downloads; exposes an optional app id.
 */
package fi.selbenix.common.appconfig

interface SdkConfig {
    val richieAppId: String?
}
