/*
 * Builds the intent that starts LibraryActivity in a fresh task and carries launch data over from
 * an incoming intent. Known notification extras are copied first. Then any data URI goes through a
 * script-driven universal link parser from the app config, and its results replace copied extras
 * under the same keys. Login-scheme links and links that stay unresolved are handled last.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Parcelable
import fi.selbenix.common.Log
import fi.selbenix.common.notifications.NotificationAlertDescription
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.TemporaryObjectHolder
import fi.selbenix.maggio.library.util.UniversalLinkParser
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

const val KEY_SOURCE = "intent-source"
const val KEY_UNHANDLED_UNIVERSAL_LINK = "unhandled-universal-link"
const val KEY_SAVED_ARTICLE_SOURCE = "saved-article-source"
const val KEY_SECTION_ASSET_NAME = "section-asset-name"
const val KEY_SECTION_URL_DATA = "section-url-data"
const val KEY_TAB_ID = "tab-id"

internal fun intentWithExtras(context: Context, intent: Intent?, config: AppConfig?): Intent =
    Intent(context, LibraryActivity::class.java).apply {
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

        // A null intent gives a bare launch intent that has only the flags and no source extra.
        if (intent == null) {
            return@apply
        }

        putParcelableExtra<NotificationAlertDescription>("notification_description", intent)

        // Notification key names.
        putStringExtra("publisher-item-id", intent)
        putStringExtra("external-browser-url", intent)
        putStringExtra(KEY_TAB_ID, intent)

        putStringExtra("issue-guid", intent)
        putStringExtra("issue-title", intent)
        putStringExtra("issue-product-tag", intent)
        // The hasExtra check keeps a missing page missing rather than copying the default 0.
        if (intent.hasExtra("issue-page")) putExtra("issue-page", intent.getIntExtra("issue-page", 0))

        // This default source is changed to UNIVERSAL_LINK below when the parser handles a link or
        // the link stays unhandled.
        putExtra(KEY_SOURCE, IntentSource.NOTIFICATION)

        intent.data?.let { uri ->
            Log.debug("found universal link $uri")
            var wasHandled = false

            // Without an app config, a news config or a parser script, no parsing happens and
            // wasHandled stays false.
            config?.newsConfig?.universalLinkParserJs?.let {
                val parser = UniversalLinkParser(universalLinkParserJs = it)
                // Each recognised result writes its fields into this intent, and putExtra replaces
                // earlier values; for example, a SectionFront tab id overrides an incoming tab-id
                // extra.
                wasHandled = when (val result = parser.parse(uri.toString())) {
                    is UniversalLinkParserResult.Article -> {
                        Log.debug("Article ID found: ${result.id}")
                        putExtra("publisher-item-id", result.id)
                        true
                    }

                    is UniversalLinkParserResult.SectionFront -> {
                        putExtra(KEY_TAB_ID, result.tabId)
                        true
                    }

                    is UniversalLinkParserResult.SectionFrontUrl -> {
                        putExtra(KEY_SECTION_URL_DATA, result)
                        true
                    }

                    is UniversalLinkParserResult.Edition.Id -> {
                        putExtra("issue-guid", result.id)
                        putExtra("issue-page", result.page)
                        true
                    }

                    is UniversalLinkParserResult.Edition.Title -> {
                        putExtra("issue-title", result.title)
                        putExtra("issue-product-tag", result.productTag)
                        putExtra("issue-page", result.page)
                        true
                    }

                    is UniversalLinkParserResult.SectionAsset -> {
                        putExtra(KEY_SECTION_ASSET_NAME, result.name)
                        true
                    }

                    is UniversalLinkParserResult.None -> {
                        // Leaving wasHandled false marks the link as unhandled below.
                        false
                    }
                }

                if (wasHandled) {
                    putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
                }

                parser.invalidate()
            }

            // A link with the login URL scheme counts as handled even when no ArticleContext is
            // returned, and the source stays NOTIFICATION.
            if (uri.scheme == context.getString(R.string.m_login_url_scheme) && !wasHandled) {
                // This local shadows the Context parameter.
                val context = TemporaryObjectHolder.consume("ArticleContext") as ArticleContext?
                if (context != null) {
                    putExtra("publisher-item-id", context.publisherId)
                    putExtra(KEY_SAVED_ARTICLE_SOURCE, context.source)
                }
                wasHandled = true
            }

            // An unresolved link is passed on as its full string, together with the UNIVERSAL_LINK
            // source.
            if (!wasHandled) {
                Log.warn { "Could not handle universal link URL: $uri" }
                putExtra(KEY_UNHANDLED_UNIVERSAL_LINK, uri.toString())
                putExtra(KEY_SOURCE, IntentSource.UNIVERSAL_LINK)
            }
        }
    }

/**
 * Copies the extra only when it exists and is of type T. From Android 13 the typed getter checks
 * the class; older versions use the deprecated getter and a safe cast, so an extra of another type
 * is not copied.
 */
private inline fun <reified T : Parcelable> Intent.putParcelableExtra(key: String, intent: Intent) {
    val value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<Parcelable>(key) as? T
    }
    value?.let {
        putExtra(key, it)
    }
}

/**
 * getStringExtra returns null for a missing or non-string extra, and then nothing is copied.
 */
private fun Intent.putStringExtra(key: String, intent: Intent) {
    intent.getStringExtra(key)?.let {
        putExtra(key, it)
    }
}
