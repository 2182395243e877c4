/*
 * Runs a configurable JavaScript parse function on a URL and maps the JSON it returns onto
 * UniversalLinkParserResult variants. parse wraps tryParse so that any failure, in script
 * evaluation or JSON reading, yields None. The script text is evaluated again on every call, in
 * one engine kept for the parser's lifetime until invalidate closes it.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.Gson

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine

import org.json.JSONException
import org.json.JSONObject

class UniversalLinkParser(val universalLinkParserJs: String) {
    private val jsEngine = JavaScriptEngine()

    fun invalidate() = jsEngine.close()
    /**
     * Catches every Exception, so a script error, a non-object JSON result or a missing field read
     * by getString falls back to None, logged at debug level.
     */
    fun parse(url: String): UniversalLinkParserResult = try {
        tryParse(url)
    } catch (e: Exception) {
        Log.debug("Error evaluating js $e")
        UniversalLinkParserResult.None
    }

    /**
     * The script must define a global parse(url); its return value is stringified in JS so that
     * the engine hands back JSON text. A non-string value, blank text, or the literal texts null
     * and undefined all mean no match.
     */
    @Throws(JSONException::class)
    private fun tryParse(url: String): UniversalLinkParserResult {
        // The url is passed as an escaped string literal so it cannot alter the script
        val result = jsEngine.evaluate(universalLinkParserJs + " \n JSON.stringify(parse(" + JSONObject.quote(url) + "));") as? String
            ?: return UniversalLinkParserResult.None
        if (result.isBlank() || result == "null" || result == "undefined") {
            return UniversalLinkParserResult.None
        }
        val resultObject = JSONObject(result)
        // An unknown result_type, or a known type missing its required key, falls through to None
        // at the end. Example: {"result_type":"edition","id":"7"} becomes Edition.Id("7", 1),
        // since page_number defaults to 1.
        when (resultObject.optString("result_type")) {
            "none" -> return UniversalLinkParserResult.None
            "article" -> {
                if (resultObject.has("id")) {
                    val id = resultObject.getString("id")
                    return UniversalLinkParserResult.Article(id)
                }
            }
            "section_front" -> {
                when {
                    // id takes precedence over url when both are present.
                    resultObject.has("id") -> {
                        val id = resultObject.getString("id")
                        return UniversalLinkParserResult.SectionFront(id)
                    }
                    resultObject.has("url") -> {
                        val urlObject = resultObject.getJSONObject("url")
                        val path = urlObject.optString("path")
                        // Missing params give an empty map; a params object is converted through
                        // Gson into a HashMap and cast unchecked to Map<String, String>.
                        val params = Gson().fromJson(urlObject.optJSONObject("params")?.toString() ?: "{}", HashMap::class.java) as? Map<String, String>
                            ?: emptyMap()
                        return UniversalLinkParserResult.SectionFrontUrl(path, params)
                    }
                }
            }
            "edition" -> {
                when {
                    // An edition is looked up by id first; title, with product_tag, is used only
                    // when no id key exists.
                    resultObject.has("id") -> {
                        val id = resultObject.optString("id")
                        val pageNumber = resultObject.optInt("page_number", 1)
                        return UniversalLinkParserResult.Edition.Id(id, pageNumber)
                    }
                    resultObject.has("title") -> {
                        val title = resultObject.optString("title")
                        val productTag = resultObject.optString("product_tag")
                        val pageNumber = resultObject.optInt("page_number", 1)
                        return UniversalLinkParserResult.Edition.Title(title, productTag, pageNumber)
                    }
                }
            }
            "section_asset" -> {
                if (resultObject.has("name")) {
                    val name = resultObject.optString("name")
                    return UniversalLinkParserResult.SectionAsset(name)
                }
            }
        }
        return UniversalLinkParserResult.None
    }
}
