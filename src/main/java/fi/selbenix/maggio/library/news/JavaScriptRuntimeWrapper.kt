/*
 * Hosts a JavaScript engine and gives scripts a blocking fetch(url) that performs an HTTP request
 * through a Cronet-backed HttpURLConnection and returns a JSON string. The init block registers
 * the Kotlin fetch object and defines the script-side fetch wrapper. Each fetch runs on a new
 * thread, which opens a connection, may attach an Authorization header chosen by matching the URL
 * against configured tab news feeds, reads the body as UTF-8, and hands the result back through a
 * queue. Callers can also run scripts and inject JSON objects as global variables.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.LinkedBlockingQueue
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.runBlocking
import org.chromium.net.CronetEngine
import org.json.JSONObject

class JavaScriptRuntimeWrapper(internal val config: AppConfig, internal val cronetEngine: CronetEngine) {

    val jsEngine = JavaScriptEngine()

    /**
     * The caller blocks on queue.take() until the worker thread adds a string. On success the
     * result looks like {"response":{"status":200,"body":"..."}}, and on an Exception it looks
     * like {"errorDescription":"..."}.
     */
    val customFetchInterface = object : CustomFetchInterface {
        override fun customFetch(urlString: String): String {
            val queue = LinkedBlockingQueue<String>()
            Thread {
                val string = try {
                    val conn = connectionFromURL(URL(urlString))
                    val body = conn.downloadString()
                    // The status is read after the body has been downloaded from the already
                    // connected connection.
                    val status = conn.responseCode
                    val gson = Gson()
                    val response = mapOf("status" to status, "body" to body)
                    gson.toJson(mapOf("response" to response))
                } catch (e: Exception) {
                    Log.error(e)
                    val gson = Gson()
                    val s = gson.toJson(mapOf("errorDescription" to e.toString()))
                    Log.warn("Error response from fetch: $s")
                    s
                }
                queue.add(string)
            }.start()
            return queue.take()
        }
    }

    init {
        // Expose a synchronous fetch() to scripts, backed by customFetchInterface.
        jsEngine.set("fetchObject", CustomFetchInterface::class.java, customFetchInterface);
        jsEngine.evaluate("var fetch = function(url) {\n" +
                "                return fetchObject.customFetch(url);\n" +
                "            }")
    }


    private fun HttpURLConnection.downloadString(): String {
        val os = ByteArrayOutputStream()
        inputStream.download(os)
        return String(os.toByteArray(), StandardCharsets.UTF_8)
    }

    fun evaluateScript(script: String): Any? {
        return jsEngine.evaluate(script)
    }

    fun setJSContextObject(ob: Any, key: String) {
        // JSONObject.quote turns ob.toString() into a JavaScript string literal, and the script
        // then parses it with JSON.parse, so ob.toString() must be JSON text. The key is inserted
        // unescaped, so it must be a valid identifier.
        val script = "var $key = JSON.parse(${JSONObject.quote(ob.toString())});"
        jsEngine.evaluate(script);
    }

    val entitlementsProvider: EntitlementsProvider?
        get() = Provider.async?.entitlementsProvider

    val oauth2LoginManager: OAuth2LoginManager?
        get() = Provider.async?.oauth2LoginManager

    /**
     * Returns "" when no tab matches the URL, and null when the tab needs no authorization or no
     * token is available. Otherwise it returns "Bearer <token>".
     */
    private fun authHeader(url: URL): String? {
        val sectionBaseURL = config.newsConfig?.sectionBaseUrl?.let { URL(it) }
        // tabConfigurations is asserted non-null, and the first matching tab wins.
        val tabForUrl = config.tabConfigurations!!.find {
            val newsFeedConfig = it.newsFeedConfig ?: return@find false
            val tabUrl = try { URL(newsFeedConfig.url) } catch (e: MalformedURLException) { null }
            return@find if (tabUrl != null && tabUrl.protocol != null && tabUrl.host != null) {
                url == tabUrl
            } else {
                sectionBaseURL?.let { base ->
                    URL(base, newsFeedConfig.url) == url
                } ?: false
            }
        } ?: return ""

        return when (val authRefreshMode = tabForUrl.newsFeedConfig!!.authRefreshMode) {
            NewsFeedClientConfiguration.AuthRefreshMode.NoAuthorization -> null
            else -> {
                val authorizationSource = when (authRefreshMode) {
                    is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorization -> authRefreshMode.source
                    is NewsFeedClientConfiguration.AuthRefreshMode.SendAuthorizationNoHiddenRefresh -> authRefreshMode.source
                    else -> throw NoWhenBranchMatchedException()
                }

                val headerValue = when (authorizationSource) {
                    NewsFeedClientConfiguration.AuthTokenSource.RICHIE_TOKEN -> entitlementsProvider?.jwt
                    // runBlocking waits for the suspending token lookup on the fetch worker
                    // thread.
                    NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ID -> runBlocking(EmptyCoroutineContext) {
                        oauth2LoginManager?.idToken()
                    }
                    NewsFeedClientConfiguration.AuthTokenSource.OAUTH2_ACCESS -> runBlocking(EmptyCoroutineContext) {
                        oauth2LoginManager?.accessToken()
                    }
                }
                headerValue?.let { "Bearer $it" } ?: run {
                    Log.warn("URL $url requires authorization header but we don't have a token")
                    null
                }
            }
        }
    }

    private fun connectionFromURL(url: URL): HttpURLConnection {
        val conn = cronetEngine.openConnection(url) as HttpURLConnection
        // The header has to be set before connect(), because request properties cannot change once
        // the connection is open.
        authHeader(url)?.let {
            conn.setRequestProperty("Authorization", it)
        }

        conn.useCaches = true
        conn.connect()
        return conn
    }
}
