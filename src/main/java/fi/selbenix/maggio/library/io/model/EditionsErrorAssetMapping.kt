/*
 * Parses a JSON object that maps error identifiers to HTML screens of an asset pack, and maps
 * download errors to those identifiers. parse keeps only string values, then converts each value
 * to an AssetPackHtmlFile and each key to an ErrorId. An object with no string values, an unknown
 * screen name or an unknown error key is logged and makes the whole parse return null rather than
 * dropping that entry. ErrorId.fromException turns a DownloadInfoException into the key used to
 * look up a screen.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import org.json.JSONObject

data class EditionsErrorAssetMapping(
    val mapping: Map<ErrorId, AssetPackHtmlFile>
) {

    companion object {
        fun parse(json: JSONObject): EditionsErrorAssetMapping? {
            // Non-string values are dropped silently, so {"no_token":"paywall","x":1} keeps only
            // the no_token entry.
            val mapping = json.keys()
                .asSequence()
                .mapNotNull { key ->
                    json.opt(key).let {
                        when (it) {
                            is String -> key to it
                            else -> null
                        }
                    }
                }
                .toMap(mutableMapOf())
                .takeIf { it.isNotEmpty() }
                ?: run {
                    Log.error { "Got a mapping config but it contains invalid data: $json" }
                    // This return leaves parse itself, not just the run block.
                    return null
                }

            // Values are checked before keys, so an entry with both a bad value and a bad key logs
            // only the unsupported mapping.
            return mapping
                .mapValues { (_, htmlFile) ->
                    when (htmlFile) {
                        "sign-in" -> AssetPackHtmlFile.SignInScreen
                        "register" -> AssetPackHtmlFile.Register
                        "paywall" -> AssetPackHtmlFile.PaywallScreen
                        else -> {
                            Log.error { "Unsupported mapping: $htmlFile" }
                            // Returns null from parse through the inline lambda, discarding every
                            // valid entry too.
                            return null
                        }
                    }
                }
                .mapKeys { (key, _) ->
                    ErrorId.fromString(key) ?: run {
                        Log.error { "Unknown error ID: $key" }
                        return null
                    }
                }
                .let(::EditionsErrorAssetMapping)
        }
    }

    sealed class ErrorId {
        data object NoToken : ErrorId()
        data object NoEntitlements : ErrorId()
        data object EntitlementsExpired : ErrorId()
        data object InvalidEntitlements : ErrorId()
        data object InternalError : ErrorId()

        companion object {
            /**
             * Matching is exact and case-sensitive, so "No_Token" yields null.
             */
            fun fromString(error: String): ErrorId? {
                return when (error) {
                    "no_token" -> NoToken
                    "no_entitlements" -> NoEntitlements
                    "entitlements_expired" -> EntitlementsExpired
                    "invalid_entitlements" -> InvalidEntitlements
                    "internal_error" -> InternalError
                    else -> null
                }
            }

            fun fromException(exception: DownloadInfoException): ErrorId {
                return when (exception) {
                    DownloadInfoException.NoToken -> NoToken
                    DownloadInfoException.NoEntitlements -> NoEntitlements
                    DownloadInfoException.InvalidEntitlements -> InvalidEntitlements
                    DownloadInfoException.EntitlementsExpired -> EntitlementsExpired
                    // Network and Unknown both collapse to InternalError, so they share one
                    // screen; with no else branch, a new exception case must be added here.
                    DownloadInfoException.Network,
                    DownloadInfoException.Unknown -> InternalError
                }
            }
        }
    }
}
