/*
 * Sends the app's debug info as an ACTION_SEND email intent, taking the text from the async
 * provider and showing a toast if the activity can't be started.
 */
package fi.selbenix.maggio.library.util

import android.content.Context
import android.content.Intent
import android.widget.Toast

import fi.selbenix.maggio.library.Provider

class DebugInfoSender(private val context: Context) {

    private fun getAppDebugInfoProvider() = Provider.async?.appDebugInfoProvider

    fun getDebugInfo(): String? = getAppDebugInfoProvider()?.appInfo()

    fun sendDebugInfo() {
        // Nothing is sent when no async provider is set or it yields null.
        val debugInfo = getDebugInfo() ?: return
        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "Send debug info to developer")
        intent.putExtra(Intent.EXTRA_TEXT, debugInfo)
        // NEW_TASK lets startActivity work when the context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(context, "Failed to send debug info", Toast.LENGTH_SHORT).show()
        }
    }
}
