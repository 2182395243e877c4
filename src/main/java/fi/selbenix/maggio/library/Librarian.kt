/*
 * Sets up Sentry and sends errors and breadcrumbs to it. Each error report is checked against the
 * remote reporting rules that setRemoteReportingConfig supplies. There are two such checks: the
 * beforeSend hook covers events that Sentry captures itself, and each report method checks before
 * it calls Sentry. Every error report method writes to the local log before filtering. The package
 * info supplies the build and client versions for the release name and for other callers.
 */
package fi.selbenix.maggio.library

import android.app.Application
import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.appconfig.RemoteReporting
import fi.selbenix.common.appconfig.shouldAcceptRemoteReportingEvent
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.ErrorReporting
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.standalone.R
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid

/**
 * The app's crash and error reporting (Sentry), filtered by the app config's remote reporting rules, and the
 * version information that the app sends to its backends.
 */
object Librarian : ErrorReporting {
    /**
     * Service name under which the remote reporting rules are matched.
     */
    private const val SERVICE = "sentry"

    /**
     * Replaced as a whole and read by filters on other threads; it stays empty until the app
     * config sets it.
     */
    @Volatile
    private var remoteReporting: Collection<RemoteReporting> = emptyList()

    fun setUpCrashReportSystem(application: Application, storageLocation: StorageOption) {
        val dsn = application.getString(R.string.m_sentry_id)
        // A blank id skips Sentry setup and the storage tag, but shared error reporting is still
        // routed here below.
        if (dsn.isBlank()) {
            Log.info("No crash reporting id, crash reporting is disabled")
        } else {
            SentryAndroid.init(application) { options ->
                options.dsn = dsn
                options.release = "${application.packageName}@${getClientVersion(application)}+${getBuildVersion(application)}"
                // Returning null drops the event. The text to match falls back from the formatted
                // message to the throwable's text, then to an empty string.
                options.setBeforeSend { event, _ ->
                    val message = event.message?.formatted ?: event.throwable?.toString() ?: ""
                    if (shouldAcceptRemoteReportingEvent(remoteReporting, SERVICE, message, event.contexts)) event else null
                }
            }
            Sentry.setTag("storage_location", storageLocation.name)
        }
        // Points shared code's error reports at this object.
        RichieErrorReporting.configure(this)
    }

    fun setRemoteReportingConfig(remoteReporting: Collection<RemoteReporting>) {
        this.remoteReporting = remoteReporting
    }

    fun reportError(message: String, throwable: Throwable?) {
        Log.error(message, throwable)
        // Filtered with no context, unlike the overloads that take a context key.
        if (!shouldAcceptRemoteReportingEvent(remoteReporting, SERVICE, message, null)) {
            return
        }
        if (throwable != null) {
            // The message goes as an extra on a temporary scope, so it does not stay attached to
            // later events.
            Sentry.withScope { scope ->
                scope.setExtra("message", message)
                Sentry.captureException(throwable)
            }
        } else {
            Sentry.captureMessage(message, SentryLevel.ERROR)
        }
    }

    fun getAuthorizationIdentifier(context: Context): String =
        context.getString(R.string.m_authorization_identifier)

    fun getBuildVersion(context: Context): String =
        AndroidVersionUtils.packageInfo(context).versionCode.toString()

    fun getClientVersion(context: Context): String =
        AndroidVersionUtils.packageInfo(context).versionName

    override fun sendErrorReport(message: String) {
        reportError(message, null)
    }

    override fun sendErrorReport(message: String, contextKey: String?, contextValue: Any?) {
        Log.error(message)
        // A context key becomes a one-entry map for the filter. It is set on the scope only when
        // both key and value are non-null.
        if (!shouldAcceptRemoteReportingEvent(remoteReporting, SERVICE, message, contextKey?.let { mapOf(it to contextValue) })) {
            return
        }
        Sentry.withScope { scope ->
            if (contextKey != null && contextValue != null) scope.setContexts(contextKey, contextValue)
            Sentry.captureMessage(message, SentryLevel.ERROR)
        }
    }

    override fun sendErrorReport(err: Throwable) {
        reportError(err.toString(), err)
    }

    override fun sendErrorReport(err: Throwable, contextKey: String?, contextValue: Any?) {
        Log.error(err)
        // Matched by the error's toString, the same text that reportError uses.
        if (!shouldAcceptRemoteReportingEvent(remoteReporting, SERVICE, err.toString(), contextKey?.let { mapOf(it to contextValue) })) {
            return
        }
        Sentry.withScope { scope ->
            if (contextKey != null && contextValue != null) scope.setContexts(contextKey, contextValue)
            Sentry.captureException(err)
        }
    }

    override fun addBreadcrumb(message: String) {
        Sentry.addBreadcrumb(Breadcrumb(message))
    }
}
