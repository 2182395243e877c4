/*
 * Opens URLs in a Chrome-style Custom Tab when one can be bound, and otherwise falls back to the
 * external browser. openUrl first passes the URL through the analytics decorator when one is set.
 * It then either reuses the cached CustomTabsSession or binds the Custom Tabs service of the
 * default VIEW handler. While it binds, the URI and context wait in pendingUrl and context until
 * the connection callback creates the session and opens them. The browser path and the custom-tab
 * path call each other on failure, and the defaultInCaseOfFailure flag, passed as false on the way
 * back into openUrl, stops that from looping.
 */
package fi.selbenix.common

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsCallback
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import androidx.browser.customtabs.CustomTabsService
import androidx.browser.customtabs.CustomTabsServiceConnection
import androidx.browser.customtabs.CustomTabsSession
import androidx.core.content.ContextCompat

import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder

import io.sentry.android.core.SentryLogcatAdapter

/**
 * Singleton state shared by every caller: once connected, session is reused by all later openUrl
 * calls, while pendingUrl and context only live between a bind request and its connection
 * callback.
 */
object CommonIntentLauncher {
    /**
     * Cleared on disconnect, so the next openUrl binds the service again.
     */
    private var session: CustomTabsSession? = null
    private var pendingUrl: Uri? = null
    private var context: Context? = null
    /**
     * Zero means no toolbar color was configured, and openUrlWithSession then leaves the color
     * scheme alone.
     */
    private var customTabsTintColor = 0

    @JvmStatic
    @JvmOverloads
    fun openUrl(url: String, context: Context, defaultInCaseOfFailure: Boolean = true) {
        val processedUrl = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url) ?: url
        val uri = Uri.parse(processedUrl)
        // A local copy, so the null check and the call use the same value even if the connection
        // callback replaces the field in between.
        val session = session
        if (session != null) {
            openUrlWithSession(session, context, uri, defaultInCaseOfFailure)
        } else {
            bindCustomTabServiceAndOpenUrl(context, uri, defaultInCaseOfFailure)
        }
    }

    @Suppress("DEPRECATION")
    private fun bindCustomTabServiceAndOpenUrl(
        context: Context,
        uri: Uri,
        defaultInCaseOfFailure: Boolean
    ) {
        val pm = context.packageManager
        // Get default VIEW intent handler.
        var activityIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
        val defaultViewHandlerInfo =
            pm.resolveActivity(activityIntent, 0)
        var defaultViewHandlerPackageName: String? = null
        if (defaultViewHandlerInfo != null) {
            defaultViewHandlerPackageName =
                defaultViewHandlerInfo.activityInfo.packageName
        }

        // Only the default VIEW handler is considered as a custom tabs provider.
        val packagesSupportingCustomTabs: MutableList<String> = ArrayList()
        if (defaultViewHandlerPackageName != null) {
            packagesSupportingCustomTabs.add(defaultViewHandlerPackageName)
        }
        var packageNameToUse: String? = null

        // Try to call the service from the package of the default handler first
        // to avoid matching with browsers that do not support custom tabs as the default.
        val serviceIntent =
            Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        for (packageName in packagesSupportingCustomTabs) {
            serviceIntent.setPackage(packageName)
            if (pm.resolveService(serviceIntent, 0) != null) {
                packageNameToUse = packageName
                break
            }
        }
        // From Android 11, package visibility rules can hide the service unless the manifest
        // declares a queries element, which this warning points to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && packageNameToUse == null) {
            SentryLogcatAdapter.w(
                "CustomTabsClient",
                "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName."
            )
        }
        if (packageNameToUse == null) {
            Log.warn { "Custom tabs are not available" }
            openUrlInExternalBrowserIfAllowed(uri, context, defaultInCaseOfFailure)
            return
        }
        // Only the most recent URL and context are kept, so a second openUrl before the connection
        // arrives replaces the first.
        pendingUrl = uri
        this.context = context
        // The URL is opened later by onCustomTabsServiceConnected in the connection object below.
        CustomTabsClient.bindCustomTabsService(context, packageNameToUse, connection)
    }

    @JvmStatic
    fun launchIntent(intent: Intent, context: Context) {
        // Any Throwable from the launch, including a missing activity, is only logged.
        try {
            context.startActivity(intent)
        } catch (e: Throwable) {
            Log.warn(e)
        }
    }

    @JvmStatic
    fun openUrlInExternalBrowser(url: String, context: Context) {
        val processedUrl = UrlAnalyticsDecoratorHolder.decorator()?.decorateUrl(url) ?: url
        val uri = Uri.parse(processedUrl)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        val pm = context.packageManager
        val handlerInfo =
            pm.resolveActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://")),
                PackageManager.MATCH_DEFAULT_ONLY
            )
        // Pinning the intent to the default https handler keeps this app out of the choice even if
        // it also claims the URL.
        val defaultBrowserHandlerPackageName =
            handlerInfo?.activityInfo?.packageName 
        if (defaultBrowserHandlerPackageName != null) {
            intent.setPackage(defaultBrowserHandlerPackageName)
        }
        try {
            Log.debug { "Trying with default browser" }

            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            @Suppress("DEPRECATION") intent.
            setPackage(null)
            Log.debug { "Fallback to default handler" }
            val defaultHandlerInfo =
                pm.resolveActivity(
                    Intent(Intent.ACTION_VIEW, uri),
                    PackageManager.MATCH_DEFAULT_ONLY
                )
            val defaultHandlerPackageName = defaultHandlerInfo?.activityInfo?.packageName
            // If this app would handle the URL itself, use custom tabs instead.
            if (defaultHandlerPackageName != context.packageName) {
                Log.debug { "No handler found for intent, trying default handler, uri: $uri" }
                try {
                    context.startActivity(intent)
                } catch (e: Throwable) {
                    Log.warn(e)
                }
            } else {
                Log.debug { "The URL would be opened by this app, trying custom tab instead" }
                // The false flag keeps a failing custom tab from coming back into this method.
                openUrl(url, context, defaultInCaseOfFailure = false)
            }
        } catch (e: Exception) {
            Log.debug { "Fallback to custom tab" }
            openUrl(url, context, defaultInCaseOfFailure = false)
        }
    }

    private fun openUrlInExternalBrowserIfAllowed(uri: Uri, context: Context, defaultInCaseOfFailure: Boolean) {
        // False only on calls coming back from openUrlInExternalBrowser, where falling back again
        // would start the cycle anew.
        if (defaultInCaseOfFailure) {
            openUrlInExternalBrowser(uri.toString(), context)
        } else {
            Log.warn { "Not allowing fallback to external browser as that would cause an infinite loop" }
        }
    }

    private fun openUrlWithSession(
        session: CustomTabsSession,
        context: Context,
        uri: Uri,
        defaultInCaseOfFailure: Boolean
    ) {
        val builder = CustomTabsIntent.Builder(session)
        val tintColor = customTabsTintColor
        if (tintColor != 0) {
            builder.setDefaultColorSchemeParams(CustomTabColorSchemeParams.Builder().setToolbarColor(tintColor).build())
        }
        val customTabsIntent = builder.build()
        try {
            val intent: Intent = customTabsIntent.intent
            intent.data = uri
            // The start animation bundle may be null when no animations were set.
            ContextCompat.startActivity(context, intent, customTabsIntent.startAnimationBundle)
        } catch (e: Exception) {
            openUrlInExternalBrowserIfAllowed(uri, context, defaultInCaseOfFailure)
        }
    }

    private val connection: CustomTabsServiceConnection =
        object : CustomTabsServiceConnection() {
            override fun onCustomTabsServiceConnected(
                name: ComponentName,
                client: CustomTabsClient
            ) {
                client.warmup(0)
                val callback = CustomTabsCallback()
                val session = client.newSession(callback)
                // With no session, pendingUrl and context stay set and session stays null, so the
                // next openUrl binds again.
                if (session == null) return
                this@CommonIntentLauncher.session = session
                val pendingUrlTemp = pendingUrl
                val contextTemp = context
                if (pendingUrlTemp != null && contextTemp != null) {
                    openUrlWithSession(session, contextTemp, pendingUrlTemp,
                        defaultInCaseOfFailure = true
                    )
                }
                // Cleared after use so the stored context is not kept alive by the singleton.
                pendingUrl = null
                context = null
            }

            override fun onServiceDisconnected(name: ComponentName) {
                session = null
            }
        }

    /**
     * The color is read at each launch, so it affects every custom tab opened after this call.
     */
    fun configureCommonIntentLauncher(customTabsTintColor: Int) {
        this.customTabsTintColor = customTabsTintColor
    }
}
