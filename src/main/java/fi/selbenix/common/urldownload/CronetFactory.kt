package fi.selbenix.common.urldownload

import android.content.Context

import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

import java.io.File
import java.util.Calendar
import java.util.GregorianCalendar

import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

object CronetFactory {

    data class CacheConfig(val cacheDir: File, val cacheSize: Long)

    private var usePlayCronetEngine: Boolean? = null

    @JvmOverloads
    @Synchronized
    fun create(context: Context, forLegacyUI: Boolean, cacheConfig: CacheConfig? = null): CronetEngine {
        Assertions.assertNotMainThread()
        val builder = if (usePlayCronetEngine ?: tryInstallGooglePlayServicesCronet(context)) {
            CronetEngine.Builder(context)
        } else {
            JavaCronetProvider(context).createBuilder()
        }
        builder
                .enableHttp2(true)
                .enableBrotli(true)

        // Pin the appdata hosts, except for the legacy UI.
        if (!forLegacyUI) {
            val pins = certificatePublicKeysMatchingFingerprints()
            val foreverInTheFuture = GregorianCalendar(2100, Calendar.JANUARY, 1).time
            with(builder) {
                addPublicKeyPins("appdata.vendor.example", pins, false, foreverInTheFuture)
                addPublicKeyPins("data.vendor.example", pins, false, foreverInTheFuture)
            }
        }
        cacheConfig?.let { cache ->
            ensureDirExists(cache.cacheDir)
            with(builder) {
                setStoragePath(cache.cacheDir.absolutePath)
                enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cache.cacheSize)
            }
        }
        return builder.build()
    }

    private fun tryInstallGooglePlayServicesCronet(context: Context): Boolean {
        return try {
            Tasks.await(CronetProviderInstaller.installProvider(context))
            usePlayCronetEngine = true
            true
        } catch (e: Throwable) {
            Log.warn(e)
            if (e.cause is GooglePlayServicesRepairableException) {
                Log.debug { "Google Play Services repairable. Not doing anything for now." }
            }
            usePlayCronetEngine = false
            false
        }
    }
}
