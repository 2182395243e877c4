/*
 * Builds the User-Agent from the package info, the app's label, the package name, the Android
 * release and the device maker and model. It then passes the result through
 * HeaderUtils.lossyConvertToAscii, so that accented or non-ASCII names become plain header text.
 * Any exception while reading package data is logged and yields null.
 */
package fi.selbenix.common

import android.content.Context
import android.os.Build
import fi.selbenix.common.interfaces.IUserAgent
import fi.selbenix.common.urldownload.HeaderUtils
import fi.selbenix.common.utils.AndroidVersionUtils

/**
 * The User-Agent of the app's requests: "<app name>/<version> (<package>; build:<version code>; Android <release>;
 * <device>) Richie/<SDK version>".
 */
object UserAgent : IUserAgent {
    override fun getUserAgent(applicationContext: Context): String? {
        return try {
            val packageInfo = AndroidVersionUtils.packageInfo(applicationContext)
            val appName = applicationContext.applicationInfo.loadLabel(applicationContext.packageManager).toString()
            HeaderUtils.lossyConvertToAscii(
                "$appName/${packageInfo.versionName} (${applicationContext.packageName}; build:${packageInfo.versionCode}; " +
                    "Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL}) Richie/202412004"
            )
        } catch (e: Exception) {
            Log.warn(e)
            null
        }
    }
}
