/*
 * Rewrites feed or article JSON with a JavaScript script given at construction. Each call makes a
 * fresh JavaScriptEngine, installs extras under an operation name with the shared state storage,
 * and evaluates the script with the input and analytics context embedded as quoted strings. The
 * script's filter or filterArticle function is called only if it is defined. A nonblank result
 * other than "undefined" or "null" is returned, and an exception, a missing function or an empty
 * result returns the input unchanged. The engine is closed on both the success and the error path.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.common.interfaces.AnalyticsContextProvider
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.sharedstate.SharedStateStorage

import org.json.JSONObject

class FeedTransformer(
    private val feedFilterFunctionJs: String,
    private val analyticsContextProvider: AnalyticsContextProvider,
    private val sharedStateStorage: SharedStateStorage
) {
    fun transform(feedJson: String, identifier: String?): String {
        // filter takes the identifier as its first argument, so without one the feed goes back
        // untouched.
        if (identifier == null) {
            Log.debug("transform function can't be used, identifier is null")

            return feedJson
        }

        val analyticsJsonWrapper = AnalyticsJsonWrapper(analyticsContextProvider.analyticsContext())
        val javaScriptEngine = JavaScriptEngine().also {
            JavaScriptExtras.installExtras(it, OPERATION_NAME, sharedStateStorage)
        }
        // JSONObject.quote makes each value a JavaScript string literal that JSON.parse turns back
        // into an object. The value of the final expression is the evaluate result, which is the
        // original input string when filter is undefined.
        val filterTransformCode = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(feedJson)};

            (typeof filter !== 'undefined') ? JSON.stringify(filter(${JSONObject.quote(identifier)}, JSON.parse(feedInput), JSON.parse(${JSONObject.quote(analyticsJsonWrapper.toString())}))) : feedInput; 
        """

        val resultJson = try {
            // A result that is not a String fails the cast, is caught below, and the input is
            // returned.
            javaScriptEngine.evaluate(filterTransformCode) as String
        } catch (exception: Exception) {
            Log.debug("error using the transform function")
            Log.error(exception)
            javaScriptEngine.close()
            return feedJson
        }

        javaScriptEngine.close()
        // For example, a filter that returns null is stringified to "null", so the original feed
        // is kept.
        if (resultJson != "undefined" && resultJson != "null" && resultJson.isNotBlank()) {
            return resultJson
        } else {
            Log.debug("no results from the transform function")
        }

        return feedJson
    }

    /**
     * Same flow for one article: filterArticle is called with the parsed article and context, with
     * no identifier.
     */
    fun transformArticle(json: String): String {
        val analyticsJsonWrapper = AnalyticsJsonWrapper(analyticsContextProvider.analyticsContext())
        val javaScriptEngine = JavaScriptEngine().also {
            JavaScriptExtras.installExtras(it, OPERATION_NAME_FOR_TRANSFORMED_ITEM, sharedStateStorage)
        }
        val filterTransformCode = """
            $feedFilterFunctionJs
            
            var feedInput = ${JSONObject.quote(json)};
            var contextJSON = ${JSONObject.quote(analyticsJsonWrapper.toString())};

            (typeof filterArticle !== 'undefined') ? JSON.stringify(filterArticle(JSON.parse(feedInput), JSON.parse(contextJSON))) : feedInput;            
        """

        val resultJson = try {
            javaScriptEngine.evaluate(filterTransformCode) as String
        } catch (exception: Exception) {
            Log.debug("error using the transform function")
            Log.error(exception)
            javaScriptEngine.close()
            return json
        }

        javaScriptEngine.close()
        if (resultJson != "undefined" && resultJson != "null" && resultJson.isNotBlank()) {
            return resultJson
        } else {
            Log.debug("no results from the transform function")
        }

        return json
    }

    /**
     * Each method passes its own name to installExtras, so the extras know which operation is
     * running.
     */
    private companion object {
        private const val OPERATION_NAME = "FeedTransformer.transform"
        private const val OPERATION_NAME_FOR_TRANSFORMED_ITEM = "FeedTransformer.transformArticle"
    }
}
