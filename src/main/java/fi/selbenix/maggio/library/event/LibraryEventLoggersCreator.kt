/*
 * Builds the list of analytics event loggers that the library writes to. createLoggers reads
 * optional global attributes from legacy preferences, where they are stored as a JSON string. It
 * creates the HTTP logger first, then appends loggers named in two string-array resources, then
 * loggers for the external services that the analytics configuration lists. Every logger receives
 * the same global attributes object. Each optional logger is built inside its own try block, so a
 * failure is logged and that logger is skipped while the rest are still created.
 */
package fi.selbenix.maggio.library.event

import android.content.Context

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventLogger
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.playservices.AppSetInfo
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.parsely.ParselyEventLogger
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger

import org.json.JSONObject

internal object LibraryEventLoggersCreator {
    private fun addAdditionalLoggers(context: Context, loggers: MutableList<LibraryEventLogger>, globalAttributes: JSONObject?) {
        addLoggers(context, loggers, R.array.m_config_additional_event_loggers, globalAttributes)
    }

    private fun addDefaultLoggers(context: Context, loggers: MutableList<LibraryEventLogger>, globalAttributes: JSONObject?) {
        addLoggers(context, loggers, R.array.m_config_default_event_loggers, globalAttributes)
    }

    private fun addExternalLoggers(
        context: Context,
        loggers: MutableList<LibraryEventLogger>,
        globalAttributes: JSONObject?,
        analyticsConfiguration: HttpAnalyticsConfiguration?,
        privacyPolicyConsentProvider: () -> @JvmSuppressWildcards PrivacyPolicyConsentInterface?
    ) {
        // Without a configuration there is no external map to read, so no external loggers are
        // added; the default and additional loggers have already been added by then.
        analyticsConfiguration ?: return
        // Only the identifiers are used from the external map; keys other than the three handled
        // below match no branch and add nothing.
        analyticsConfiguration.external?.let { externals ->
            externals.keys.forEach { identifier ->
                when (identifier) {
                    "parsely" -> {
                        try {
                            // Each service is created only when Dependencies reports its
                            // integration as present; otherwise the branch does nothing and no
                            // error is logged.
                            if (Dependencies.INSTANCE.hasParsely) {
                                // create can return null here; that case is logged instead of
                                // thrown, and nothing is added to the list.
                                ParselyEventLogger.create(context, analyticsConfiguration)?.let {
                                    // Every logger in this object follows the same order:
                                    // onCreate, then global attributes, then the add to the list.
                                    it.onCreate(context)
                                    it.setGlobalAttributes(globalAttributes)
                                    loggers.add(it)
                                } ?: Log.error("ParselyEventLogger.create couldn't create an instance")
                            }
                        } catch (e: Exception) {
                            Log.error("Unable to create ParselyEventLogger: " + e.localizedMessage)
                        }
                    }

                    "firebase" -> {
                        try {
                            if (Dependencies.INSTANCE.hasFirebaseAnalytics) {
                                // The consent provider is called once, at creation time, so this
                                // logger gets the consent value current now. The HTTP logger
                                // instead receives a lambda that it can call later. The result of
                                // create is used here without a null check.
                                FirebaseAnalyticsEventLogger.create(context, analyticsConfiguration, privacyPolicyConsentProvider()).also {
                                    it.onCreate(context)
                                    it.setGlobalAttributes(globalAttributes)
                                    loggers.add(it)
                                }
                            }
                        } catch (e: Exception) {
                            Log.error("Unable to create FirebaseAnalyticsEventLogger: " + e.localizedMessage)
                        }
                    }

                    "userreport" -> {
                        try {
                            if (Dependencies.INSTANCE.hasUserReportAnalytics) {
                                UserReportAnalyticsEventLogger.create(context, analyticsConfiguration, privacyPolicyConsentProvider())?.also {
                                    it.onCreate(context)
                                    it.setGlobalAttributes(globalAttributes)
                                    loggers.add(it)
                                }
                            }
                        } catch (e: Exception) {
                            Log.error("Unable to create UserReportAnalyticsEventLogger: " + e.localizedMessage)
                        }
                    }
                }
            }
        }
    }

    private fun addLoggers(context: Context, loggers: MutableList<LibraryEventLogger>, resource: Int, globalAttributes: JSONObject?) {
        // Each array entry is a fully qualified class name loaded by reflection. A missing class
        // or a failed initialisation is logged and only that entry is skipped; a null result adds
        // nothing.
        context.resources.getStringArray(resource).forEach { className ->
            try {
                LibraryEventLoggerCreator.initializeEventLogger(context, Class.forName(className), globalAttributes)?.let {
                    loggers.add(it)
                }
            } catch (e: Exception) {
                Log.error(e)
            }
        }
    }

    /**
     * Global attributes are read once, when this is called, so later changes to the preference do
     * not reach the returned ActivityLoggersCreator.
     */
    fun createActivityLoggersCreator(
        context: Context,
        analyticsConfiguration: HttpAnalyticsConfiguration?,
        privacyPolicyConsentProvider: () -> @JvmSuppressWildcards PrivacyPolicyConsentInterface?
    ) = getExtraGlobalAttributes(context).run {
        ActivityLoggersCreator(this, analyticsConfiguration, privacyPolicyConsentProvider)
    }

    /**
     * The push token is read from legacy preferences and falls back to "unknown" when absent. The
     * consent provider is wrapped in a lambda so that it is called whenever the logger asks rather
     * than once here.
     */
    private fun createHttpEventLogger(
        context: Context,
        appSetInfo: AppSetInfo?,
        globalAttributes: JSONObject?,
        analyticsConfiguration: HttpAnalyticsConfiguration?,
        downloadQueue: IUrlDownloadQueue,
        userAgent: String,
        privacyPolicyConsentProvider: () -> @JvmSuppressWildcards PrivacyPolicyConsentInterface?,
        appInstallIdentifier: AppInstallIdentifier,
        sharedStateStorage: SharedStateStorage
    ) = HttpEventLogger(
        analyticsConfiguration,
        appSetInfo?.identifier,
        downloadQueue,
        userAgent,
        { privacyPolicyConsentProvider() },
        AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown"),
        appInstallIdentifier,
        sharedStateStorage
    ).also {
        it.onCreate(context)
        // This may be null when no valid attributes are stored.
        it.globalAttributes = globalAttributes
    }

    fun createLoggers(
        context: Context,
        appSetInfo: AppSetInfo?,
        analyticsConfiguration: HttpAnalyticsConfiguration?,
        downloadQueue: IUrlDownloadQueue,
        userAgent: String,
        privacyPolicyConsentProvider: () -> @JvmSuppressWildcards PrivacyPolicyConsentInterface?,
        appInstallIdentifier: AppInstallIdentifier,
        sharedStateStorage: SharedStateStorage
    ): Triple<List<LibraryEventLogger>, HttpEventLogger, HttpEventLogger> {
        val loggers = mutableListOf<LibraryEventLogger>()
        val globalAttributes = getExtraGlobalAttributes(context)

        val httpEventLogger = createHttpEventLogger(
            context,
            appSetInfo,
            globalAttributes,
            analyticsConfiguration,
            downloadQueue,
            userAgent,
            privacyPolicyConsentProvider,
            appInstallIdentifier,
            sharedStateStorage
        )
        // The HTTP logger goes in first, so it sits at index 0, ahead of the resource-listed and
        // external loggers.
        loggers.add(httpEventLogger)
        addDefaultLoggers(context, loggers, globalAttributes)
        addAdditionalLoggers(context, loggers, globalAttributes)
        addExternalLoggers(context, loggers, globalAttributes, analyticsConfiguration, privacyPolicyConsentProvider)
        // The same HttpEventLogger instance fills both the second and the third slots of the
        // triple.
        return Triple(loggers, httpEventLogger, httpEventLogger)
    }

    /**
     * A missing key gives null, and a stored string that is not valid JSON also gives null because
     * the exception is caught, so loggers simply get no global attributes.
     */
    private fun getExtraGlobalAttributes(context: Context) = try {
        AndroidVersionUtils.legacyPreferences(context).getString("global_attributes", null)?.let {
            JSONObject(it)
        }
    } catch (e: Exception) {
        null
    }
}
