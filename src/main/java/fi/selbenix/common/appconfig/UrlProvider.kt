/*
 * Builds the app-configuration endpoint URL from identifiers that configure stores once on this
 * singleton. configure must run before getAppconfigUrl, because reading an unset lateinit field
 * throws.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.net.Uri
import fi.selbenix.common.R
import fi.selbenix.common.utils.AndroidVersionUtils
import java.net.URL

object UrlProvider {
    private lateinit var appIdentifier: String
    private lateinit var clientVersion: String
    private lateinit var versionCode: String
    private lateinit var deviceType: String

    // The TEST_RUNNER_SERVER_URL system property, when set, replaces the scheme and host
    fun getAppconfigUrl(): URL {
        val serverUrl = System.getProperty("TEST_RUNNER_SERVER_URL")?.let { Uri.parse(it) }
        return Uri.Builder()
            .scheme(serverUrl?.scheme ?: "https")
            .encodedAuthority(serverUrl?.encodedAuthority ?: "data.richie.app")
            .appendPath("config")
            .appendPath("v1")
            .appendQueryParameter("bundle_identifier", appIdentifier)
            .appendQueryParameter("client_version", clientVersion)
            .appendQueryParameter("build_version", versionCode)
            .appendQueryParameter("device_type", deviceType)
            .build()
            .let { URL(it.toString()) }
    }

    fun configure(context: Context, appId: String) {
        appIdentifier = appId
        val pInfo = AndroidVersionUtils.packageInfo(context)
        // The numeric version code is kept as a decimal string, so 42 is sent as build_version=42.
        versionCode = pInfo.versionCode.toString()
        clientVersion = pInfo.versionName
        deviceType = context.getString(R.string.richiecommon_device_type)
    }
}
