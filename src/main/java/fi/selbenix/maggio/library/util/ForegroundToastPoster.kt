package fi.selbenix.maggio.library.util

import android.content.Context
import android.widget.Toast

import fi.selbenix.common.ApplicationLifecycle

/**
 * A poster of toasts. The toasts are posted only when app is in foreground.
 */
class ForegroundToastPoster(private val context: Context, private val applicationLifecycle: ApplicationLifecycle) {

    fun post(text: String, duration: Int) {
        if (!applicationLifecycle.appInBackground) {
            Toast.makeText(context, text, duration).show()
        }
    }
}
