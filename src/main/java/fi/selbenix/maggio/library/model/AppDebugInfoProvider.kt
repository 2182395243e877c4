/*
 * Builds a plain-text debug report in which each attribute becomes a "Name: value" line followed
 * by a blank line. The constructor reads the display, push instance token and package details
 * once, while signedIn, userToken and accessLevelAnalytics are set from outside and read only when
 * appInfo() runs. appInfo() threads one growing string through a fixed chain of inject steps, so
 * the chain order is the line order of the report. Global attributes come from a JSON string in
 * legacy preferences, parsed once and cached.
 */
package fi.selbenix.maggio.library.model

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import android.view.Display
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.AnalyticsUtils
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.paywall.AccessLevelAnalytics
import fi.selbenix.maggio.library.util.DiskUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class AppDebugInfoProvider(
    private val contextProvider: () -> Context,
    private val userAgent: String,
    private val appSetIdentifier: String?,
    private val userProfile: UserProfile,
) {
    /**
     * When left null, the report has no AccessLevel line.
     */
    internal var accessLevelAnalytics: AccessLevelAnalytics? = null

    /**
     * Six S letters pad the millisecond value to six digits, so 45 ms prints as 000045; init pins
     * this format to UTC.
     */
    private val timestampFormatDefault = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS", Locale.US)
    /**
     * The zone is never set on this format, so it formats in the device default time zone.
     */
    private val timestampFormatRFC3339 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.US)

    var versionNumber = "unknown"

    var appName = "unknown"

    var applicationId = "unknown"

    @Suppress("SpellCheckingInspection")
    var userToken = ""
    var signedIn = false

    val display: Display
    val firebaseInstanceId: String

    init {
        val context = contextProvider()
        // The non-null assertion makes construction throw if no display is returned.
        display = AndroidVersionUtils.display(context)!!
        // Falls back to "unknown" both when the key is absent and when the stored value is null.
        firebaseInstanceId = AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown") ?: "unknown"
        try {
            val packageManager = context.packageManager
            // Version and name are read only when a package manager exists, but applicationId is
            // assigned either way.
            if (packageManager != null) {
                versionNumber = AndroidVersionUtils.packageInfo(context).versionName
                appName = packageManager.getApplicationLabel(AndroidVersionUtils.applicationInfo(context)).toString()
            }
            applicationId = context.packageName
        } catch (cause: PackageManager.NameNotFoundException) {
            Log.error("unable to get app info for analytics")
        }
        // Timestamp and TimestampLocalTZ therefore show the same instant, once in UTC and once in
        // the local zone.
        timestampFormatDefault.timeZone = TimeZone.getTimeZone("UTC")
    }

    private fun addAttribute(info: String, attribute: String, value: Any?): String {
        // For example, ("", "Version", "1.2") gives "Version: 1.2\n\n", and a null value prints as
        // "null".
        return "$info$attribute: $value\n\n"
    }

    private fun injectAppInfo(info: String) = info
        .let { addAttribute(info =  it, attribute = "AppName", value = appName) }
        .let { addAttribute(info =  it, attribute = "Version", value = versionNumber) }
        .let { addAttribute(info =  it, attribute = "BundleID", value = applicationId) }
        .let { addAttribute(info =  it, attribute = "UserAgent", value = userAgent) }
    /**
     * With no identifier, the input is returned unchanged and the line is omitted.
     */
    private fun injectAppSetInfo(info: String) = appSetIdentifier?.let { appSetIdentifier ->
        addAttribute(info = info, attribute = "AppSetIdentifier", value = appSetIdentifier)
    } ?: info

    private fun injectSignedInStatus(info: String) = addAttribute(info = info, attribute = "UserIsSignedIn", value = signedIn)

    /**
     * Width and height come from the system display metrics in pixels, for example "1080x2400".
     */
    private fun injectDeviceInfo(info: String) = info
        .let { addAttribute(info = it, attribute = "SCREEN_RESOLUTION", value = "${Resources.getSystem().displayMetrics.widthPixels}x${Resources.getSystem().displayMetrics.heightPixels}") }
        .let { addAttribute(info = it, attribute = "DISK_TOTAL_MB", value = DiskUtils.totalSpace()) }
        .let { addAttribute(info = it, attribute = "DISK_FREE_MB", value = DiskUtils.freeSpace()) }
        .let { addAttribute(info = it, attribute = "DISK_USED_MB", value = DiskUtils.usedSpace()) }

    private fun injectExternalAttributes(info: String) = info
        .let { addAttribute(info = it, attribute = "Push external id", value = userProfile.externalUserId ?: "none") }
        .let { addAttribute(info = it, attribute = "RichieDeviceIdentifier", value = userToken) }
        .let {
            // Preferences are read again on every report, and the jwt line is left out when no
            // value is stored.
            AndroidVersionUtils.legacyPreferences(contextProvider()).getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)?.let { authToken ->
                addAttribute(info = it, attribute = "jwt", value = authToken)
            } ?: it
        }
        .let {
            accessLevelAnalytics?.let { accessLevelAnalytics: AccessLevelAnalytics ->
                addAttribute(info = it, attribute = "AccessLevel", value = accessLevelAnalytics.accessLevel().analyticsValue)
            } ?: it
        }

    /**
     * Parsed on first access and then cached, so later preference changes are not picked up. The
     * result is null when the key is missing or the JSON fails to parse. For example,
     * {"a":1,"b":"x"} yields a→1 and b→"x", with values kept as their JSON types.
     */
    val globalAttributes: Map<String, Any>? by lazy {
        try {
            val globalAttributes = mutableMapOf<String, Any>()
            AndroidVersionUtils.legacyPreferences(contextProvider()).getString("global_attributes", null)?.let {
                val jsonObject = JSONObject(it)
                val keys = jsonObject.keys()
                while (keys.hasNext()) {
                    val key: String = keys.next()
                    globalAttributes[key] = jsonObject.get(key)
                }
                globalAttributes
            }
        } catch (ignored: Exception) {
            null
        }
    }

    /**
     * Appends one line per entry in the map's iteration order. When the map is null, the input is
     * returned unchanged.
     */
    private fun injectGlobalAttributes(info: String) = globalAttributes?.entries?.fold(info) { result, entry ->
        addAttribute(info = result, attribute = entry.key, value = entry.value)
    } ?: info

    private fun injectOrientation(info: String) = info
        .let {
            // The orientation label is derived from the display's resolution rather than from the
            // current configuration.
            val orientation = AnalyticsUtils.getAnalyticsOrientation(
                AnalyticsUtils.getOrientationFromResolution(
                    display,
                ),
            )
            addAttribute(
                info = it,
                attribute = "Orientation",
                value = orientation,
            )
        }

    private fun injectTimestamp(info: String): String {
        // One Date instance feeds both formats so that the two timestamps match exactly.
        val timestamp = Date()
        return info
            .let {
                val formattedDate = timestampFormatDefault.format(timestamp)
                addAttribute(
                    info = it,
                    attribute = "Timestamp",
                    value = formattedDate,
                )
            }
            .let {
                val formattedDate = timestampFormatRFC3339.format(timestamp)
                addAttribute(
                    info = it,
                    attribute = "TimestampLocalTZ",
                    value = formattedDate,
                )
            }
    }

    private fun injectSystemInfo(info: String) = info
        .let { addAttribute(info = it, attribute = "OSVersion", value = Build.VERSION.RELEASE) }
        .let { addAttribute(info = it, attribute = "IsAndroid", value = true) }
        .let { addAttribute(info = it, attribute = "FirebaseInstanceId", value = firebaseInstanceId) }

    /**
     * Starts from an empty string, and each step appends its lines in turn. App set info, global
     * attributes and orientation come first, and app name, version and device disk figures come
     * last.
     */
    fun appInfo() = "".let { info ->
        info
            .let { injectAppSetInfo(info = it) }
            .let { injectGlobalAttributes(info = it) }
            .let { injectOrientation(info = it) }
            .let { injectTimestamp(info = it) }
            .let { injectSystemInfo(info = it) }
            .let { injectSignedInStatus(info = it) }
            .let { injectExternalAttributes(info = it) }
            .let { injectAppInfo(info =  it) }
            .let { injectDeviceInfo(info = it) }
    }
}
