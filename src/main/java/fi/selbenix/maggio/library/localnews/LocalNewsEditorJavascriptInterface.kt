package fi.selbenix.maggio.library.localnews

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import fi.selbenix.common.Log
import org.json.JSONException
import org.json.JSONObject

/**
 * Receives the messages of the local news feed selection pages, given to their web view under
 * [LocalNewsEditorJavascriptInterfaceKt.LOCAL_NEWS_EDITOR_JS_INTERFACE_NAME]:
 * `postMessage('{"name": "set_local_news_ids", "payload": ["tab id", ...]}')` saves the chosen feeds,
 * `postMessage('{"name": "close"}')` closes the editor.
 */
class LocalNewsEditorJavascriptInterface(private val listener: Listener) {
    private val handler = Handler(Looper.getMainLooper())

    interface Listener {
        fun onSetLocalNewsIds(ids: List<String>)

        fun onClose()
    }

    @JavascriptInterface
    fun postMessage(json: String) {
        try {
            val messageObject = JSONObject(json)
            when (messageObject.getString("name")) {
                "set_local_news_ids" -> {
                    val payload = messageObject.getJSONArray("payload")
                    val ids = List(payload.length()) { payload.getString(it) }
                    handler.post { listener.onSetLocalNewsIds(ids) }
                }

                "close" -> handler.post { listener.onClose() }

                else -> Log.warn("Cannot handle JSON: $json")
            }
        } catch (e: JSONException) {
            Log.error(e)
        }
    }
}
