/*
 * Sets the certificate-pinning flag on the settings singleton. It finds the singleton first, then
 * looks up the setter on that object's runtime class and invokes it with the given value.
 */
package fi.selbenix.maggio.library

import java.lang.reflect.Method

// Reaches UrlDownloadQueueSettings through reflection
object UrlDownloadQueueSettingsPrivateApi {

    fun setCertificatePinningDisabled(value: Boolean) {
        val instance = getUrlDownloadQueueSettingsInstance()
        getSetCertificatePinningDisabledMethod(instance).invoke(instance, value)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getUrlDownloadQueueSettingsInstance(): Any {
        return try {
            val kClass = Class.forName("fi.selbenix.common.urldownload.UrlDownloadQueueSettings")
            val field = kClass.getField("INSTANCE")
            // A failed check throws here and is rewrapped below like any other reflection failure.
            check(field.isEnumConstant) { "INSTANCE is not enum constant" }
            field.isAccessible = true
            field.get(kClass)!!
        } catch (exception: Exception) {
            throw IllegalStateException(exception)
        }
    }

    fun getSetCertificatePinningDisabledMethod(instance: Any): Method {
        try {
            val declaredMethod = instance.javaClass
                .getDeclaredMethod("setCertificatePinningDisabled", Boolean::class.java)
            declaredMethod.isAccessible = true
            return declaredMethod
        } catch (exception: Exception) {
            throw IllegalStateException(exception)
        }
    }
}
