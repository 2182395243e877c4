/*
 * Builds Cronet engines, preferring the Google Play Services Cronet provider and falling back to
 * the bundled Java implementation when that provider cannot be installed. The install is tried at
 * most once, and its outcome is cached in a field that every call to the synchronized create
 * shares. Each engine enables HTTP/2 and Brotli. Unless the engine is built for the legacy UI, it
 * also pins two hosts to the public keys of the device's trusted authorities. A disk HTTP cache is
 * added only when a cache config is passed.
 */
package fi.selbenix.common.urldownload

import android.content.Context

import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.net.CronetProviderInstaller
import com.google.android.gms.tasks.Tasks

import fi.selbenix.common.Assertions
import fi.selbenix.common.Log

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Calendar
import java.util.GregorianCalendar
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

import org.chromium.net.CronetEngine
import org.chromium.net.impl.JavaCronetProvider

object CronetFactory {

    data class CacheConfig(val cacheDir: File, val cacheSize: Long)

    /**
     * Null until the first install attempt, then holds its result, so later calls skip the install
     * even after a failure.
     */
    private var usePlayCronetEngine: Boolean? = null

    @JvmOverloads
    @Synchronized
    fun create(context: Context, forLegacyUI: Boolean, cacheConfig: CacheConfig? = null): CronetEngine {
        // Tasks.await below blocks until the provider install finishes.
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
            // The pins get an expiration far ahead, so they do not lapse while the engine is in
            // use.
            val foreverInTheFuture = GregorianCalendar(2100, Calendar.JANUARY, 1).time
            with(builder) {
                // includeSubdomains is false, so only these exact hosts are pinned, not their
                // subdomains.
                addPublicKeyPins("appdata.vendor.example", pins, false, foreverInTheFuture)
                addPublicKeyPins("data.vendor.example", pins, false, foreverInTheFuture)
            }
        }
        cacheConfig?.let { cache ->
            cache.cacheDir.ensureDirExists()
            with(builder) {
                setStoragePath(cache.cacheDir.absolutePath)
                enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cache.cacheSize)
            }
        }
        return builder.build()
    }

    // The SHA-256 hashes of the public keys (SubjectPublicKeyInfo) of the certificate authorities the device
    // trusts: a pinned host must present a chain that ends in one of them.
    private fun certificatePublicKeysMatchingFingerprints(): Set<ByteArray> {
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        // One digest instance is reused, because each digest() call resets it and so every key is
        // hashed independently.
        val digest = MessageDigest.getInstance("SHA-256")
        return trustManagerFactory.trustManagers
            .filterIsInstance<X509TrustManager>()
            .flatMap { it.acceptedIssuers.asList() }
            .map { digest.digest(it.publicKey.encoded) }
            .toSet()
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
