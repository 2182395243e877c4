/*
 * Supplies batches of news article sequence members by running a script in a JavaScript runtime
 * wrapper. At construction, a coroutine builds an init context from the app config, publisher data
 * and an optional section feed JSON read from disk. It installs that context as the script's
 * "init_context" object and then evaluates the script. Each nextBatch call first waits for that
 * setup, then evaluates "nextBatch()" and parses the returned string as a JSON array with Gson.
 * Script errors and non-string results give an empty list instead of an exception.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.ui.NavigationSource
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class NewsArticleSequenceJavaScriptSource(
    val asjs: String,
    val config: AppConfig,
    val javaScriptRuntimeWrapper: JavaScriptRuntimeWrapper,
    val navigationSource: NavigationSource,
    publisherId: String,
    contentHash: String?,
    val sectionFeedUrl: String?,
    val sectionFeedJsonPath: String?,
    val sectionFeedArticleIndex: Int?,
    val analyticsContext: Map<String, Any>,
    scope: CoroutineScope,
    shouldDisableSwiper: Boolean
) : NewsArticleSequenceSource {

    /**
     * Launched in the given scope at construction, so setup starts at once. If evaluating the
     * script throws, the error is only logged and reported, and later nextBatch calls still run
     * against the runtime.
     */
    val initJob: Job = scope.launch {
        val appConfig = ASJSAppConfig(config.tabGroups, config.tabConfigurations)
        if (shouldDisableSwiper) {
            // Without tab groups ASJS gets no swiper configuration
            appConfig.tabGroups = null
        }

        // The section feed JSON is read from disk on the file system dispatcher
        val initContext = withContext(CoroutineContexts.INSTANCE.fs) {
            // A null path leaves sectionFeedJson null, and Gson omits null fields from the JSON by
            // default.
            val sectionFeedJson = sectionFeedJsonPath?.let { Helpers.loadStringFromDisk(File(it)) }
            InitContext(appConfig, publisherId, contentHash, navigationSource.stringRepresentation(), sectionFeedUrl, sectionFeedJson, sectionFeedArticleIndex, analyticsContext)
        }
        // The context object is set before the script is evaluated, so it already exists while the
        // script's top-level code runs.
        javaScriptRuntimeWrapper.setJSContextObject(initContext.asJSON, "init_context")
        try {
            javaScriptRuntimeWrapper.evaluateScript(asjs)
        } catch (e: Throwable) {
            Log.error("Error initializing ASJS: $e")
            RichieErrorReporting.sendErrorReport("ASJS: Initialization failed", null, mapOf("error" to e))
        }
    }

    override suspend fun nextBatch(): List<NewsArticleSequenceMember> {
        return withContext(CoroutineContexts.INSTANCE.network) {
            // Joining makes calls issued before setup finishes wait for it. The join returns
            // normally even if the init job failed or was cancelled.
            initJob.join()
            val result = try {
                javaScriptRuntimeWrapper.evaluateScript("nextBatch()")
            } catch (e: Throwable) {
                Log.error("Error from ASJS: $e")
                return@withContext emptyList()
            }

            // Any non-string result, null included, is reported with the value attached and
            // treated as an empty batch.
            if (result !is String) {
                Log.error("Invalid ASJS return type: $result")
                RichieErrorReporting.sendErrorReport("ASJS: nextBatch returned invalid value", "Context", mapOf("result" to result))
                return@withContext emptyList()
            }

            // The TypeToken keeps the ArrayList element type that erasure would drop, so Gson
            // builds NewsArticleSequenceMember objects rather than plain maps.
            val jsonType = object : TypeToken<ArrayList<NewsArticleSequenceMember>>() {}.type
            return@withContext Gson().fromJson(result, jsonType)
        }
    }

    /**
     * tabGroups is a var so initJob can null it when the swiper is disabled. The SerializedName
     * values set the snake_case keys in the JSON.
     */
    class ASJSAppConfig(@SerializedName("tab_groups") var tabGroups: Array<TabGroupConfig>?,
                        @SerializedName("tabs_configuration") var tabConfigurations: Array<TabConfiguration>)

    data class InitContext(@SerializedName("app_config") val appConfig: ASJSAppConfig,
                           @SerializedName("publisher_id") val publisherID: String,
                           @SerializedName("content_hash") val contentHash: String?,
                           @SerializedName("navigation_source") val navigationSource: String,
                           @SerializedName("section_feed_url") val sectionFeedUrl: String?,
                           @SerializedName("section_feed_json") val sectionFeedJson: String?,
                           @SerializedName("section_feed_article_index") val sectionFeedArticleIndex: Int?,
                           @SerializedName("analytics_context") @JsonAdapter(AnalyticsSerializer::class) val analyticsContext: Map<String, Any>) {
        /**
         * Each access serializes the whole context with a new Gson. analyticsContext is written
         * through AnalyticsSerializer instead of Gson's default map handling.
         */
        val asJSON: String
            get() = Gson().toJson(this)
    }
}
