/*
 * Adapters that pick the API 33 (TIRAMISU) form of a platform call when the device supports it and
 * fall back to the deprecated form otherwise, plus small helpers for package info, loopers,
 * preferences, connectivity, notifications and display size. Each helper reads the SDK level or a
 * system service at call time and keeps no state of its own. The `AndroidVersionUtils` object
 * forwards to the top-level functions, so both call styles reach the same code.
 */
package fi.selbenix.common.utils

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.view.Display
import android.view.WindowManager
import androidx.core.content.ContextCompat
import fi.selbenix.common.IntSize
import java.io.Serializable

/**
 * Reads the untyped value and uses a safe cast, so a missing key and a value of another type both
 * give null.
 */
inline fun <reified T> Bundle.getCompat(key: String): T? {
    @Suppress("DEPRECATION")
    return get(key) as? T
}

/**
 * API 33+ asks the platform for the typed value; older levels read it untyped and cast with `as?`,
 * so a mismatched type gives null rather than throwing.
 */
inline fun <reified T: Serializable> Intent.serializableExtraCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializableExtra(key) as? T?
    }

inline fun <reified T: Parcelable> Intent.parcelableExtraCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableExtra(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(key)
    }

inline fun <reified T: Serializable> Bundle.serializableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getSerializable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializable(key) as? T?
    }

inline fun <reified T: Parcelable> Bundle.parcelableCompat(key: String): T? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelable(key)
    }

inline fun <reified T: Parcelable> Bundle.parcelableArrayListCompat(key: String): ArrayList<T>? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getParcelableArrayList(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableArrayList(key)
    }

/**
 * The Boolean maps to STOP_FOREGROUND_REMOVE when true and STOP_FOREGROUND_DETACH when false,
 * which keeps the old `stopForeground(Boolean)` meaning on API 33+.
 */
fun Service.stopForegroundCompat(removeNotification: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val flag = if (removeNotification) Service.STOP_FOREGROUND_REMOVE else Service.STOP_FOREGROUND_DETACH
        stopForeground(flag)
    } else {
        @Suppress("DEPRECATION")
        stopForeground(removeNotification)
    }
}

/**
 * Null flags become 0 on both paths; the lookup throws NameNotFoundException if the package can't
 * be resolved.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun applicationInfo(context: Context, flags: Int? = null) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getApplicationInfo(
            context.applicationInfo.packageName,
            PackageManager.ApplicationInfoFlags.of(flags?.toLong() ?: 0),
        )
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getApplicationInfo(context.packageName, flags ?: 0)
    }

fun packageInfo(context: Context) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
    } else {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0)
    }

/**
 * `!!` throws if the calling thread has no Looper, so call this only from a looper thread such as
 * the main thread.
 */
fun currentLooperHandler() =
    Handler(Looper.myLooper()!!)

fun mainLooperHandler() =
    Handler(Looper.getMainLooper())

/**
 * For a package name `x.y`, this gives `x.y_preferences`.
 */
fun preferencesName(context: Context) = "${context.packageName}_preferences"

fun legacyPreferences(context: Context) = context.getSharedPreferences(preferencesName(context), Context.MODE_PRIVATE)

/**
 * A network that is still connecting counts as available; no active network gives false.
 */
fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager): Boolean =
    connectivityManager.activeNetworkInfo?.isConnectedOrConnecting ?: false

/**
 * True only when the active network is fully connected and is mobile; a connecting network or no
 * network gives false.
 */
fun isOnlyCellularAvailable(connectivityManager: ConnectivityManager): Boolean =
    connectivityManager.activeNetworkInfo?.run {
        isConnected && type == ConnectivityManager.TYPE_MOBILE
    } ?: false

/**
 * On API 33+ only the POST_NOTIFICATIONS runtime permission is checked; below that, the
 * NotificationManager reports whether the user has turned notifications off.
 */
fun areNotificationsEnabled(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        val status = ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS
        )
        status == PackageManager.PERMISSION_GRANTED
    } else {
        val manager: NotificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.areNotificationsEnabled()
    }
}

/**
 * Null when the window service is not a WindowManager.
 */
fun display(context: Context): Display? {
    return (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.defaultDisplay
}

/**
 * With no display the Point stays at its default, so the result is IntSize(0, 0); otherwise it is
 * the real size in pixels, including system decorations.
 */
fun displaySize(context: Context): IntSize {
    val point = Point()
    display(context)?.getRealSize(point)
    return IntSize(point.x, point.y)
}

/**
 * The helpers above as most callers name them, `AndroidVersionUtils.x(...)`.
 */
object AndroidVersionUtils {
    @Throws(PackageManager.NameNotFoundException::class)
    fun applicationInfo(context: Context, flags: Int? = null) = fi.selbenix.common.utils.applicationInfo(context, flags)

    fun packageInfo(context: Context) = fi.selbenix.common.utils.packageInfo(context)

    @JvmStatic
    fun currentLooperHandler() = fi.selbenix.common.utils.currentLooperHandler()

    @JvmStatic
    fun mainLooperHandler() = fi.selbenix.common.utils.mainLooperHandler()

    fun preferencesName(context: Context) = fi.selbenix.common.utils.preferencesName(context)

    @JvmStatic
    fun legacyPreferences(context: Context) = fi.selbenix.common.utils.legacyPreferences(context)

    @JvmStatic
    fun isInternetConnectionAvailable(connectivityManager: ConnectivityManager) =
        fi.selbenix.common.utils.isInternetConnectionAvailable(connectivityManager)

    fun areNotificationsEnabled(context: Context) = fi.selbenix.common.utils.areNotificationsEnabled(context)

    @JvmStatic
    fun display(context: Context) = fi.selbenix.common.utils.display(context)

    fun displaySize(context: Context) = fi.selbenix.common.utils.displaySize(context)
}
