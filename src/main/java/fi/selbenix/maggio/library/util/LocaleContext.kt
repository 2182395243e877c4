package fi.selbenix.maggio.library.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources

import fi.selbenix.common.Log

import java.util.Locale

@SuppressLint("AppBundleLocaleChanges")
class LocaleContext(context: Context, locale: Locale?) {
    private val context: Context
    private val locale: Locale

    init {
        if (locale != null) {
            // A locale was given, so use it for loading strings
            val resolveConfig = Configuration()
            resolveConfig.setLocale(locale)
            this.context = context.createConfigurationContext(resolveConfig)
            this.locale = locale
        } else {
            // No locale given
            Log.debug("Operating system too old or no locale given, using Context that was used for configuration.")
            this.context = context
            this.locale = Locale.ROOT
        }
    }

    /**
     * Returns a localized string from the application's package's default string table, using the
     * given Locale.
     */
    fun getString(id: Int): String {
        return context.getString(id)
    }

    /**
     * Returns a localized formatted string from the application's package's default string table, using the
     * given Locale
     */
    fun getString(id: Int, vararg formatArgs: Any): String {
        return context.getString(id, *formatArgs)
    }

    /**
     * Returns a resources using the requested Locale
     */
    fun getResources(): Resources {
        return context.resources
    }

    fun getLocale(): Locale {
        return locale
    }
}
