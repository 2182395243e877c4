/*
 * Wraps a merge step as a function from fetched input strings to a Single of the merged string.
 * The javascriptEngine factory runs a JavaScript asset over the original feed data and those
 * inputs. It returns the data unchanged when no input has content, and turns script errors or
 * empty results into MergeCaller failures.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.javascript.JavaScriptEngine
import io.reactivex.Single

data class MergeCallerMerge(val merge: (List<String>) -> Single<String>) {

    companion object {
        interface JSStringProvider {
            fun getString(): String
        }

        fun javascriptEngine(data: String, asset: String): MergeCallerMerge = MergeCallerMerge { mergeInputs: List<String> ->
            if (mergeInputs.none { it.isNotEmpty() }) {
                Log.debug("Merge URLs returned empty strings, returning original data")
                Single.just(data)
            } else {
                val engine = JavaScriptEngine()
                // For three inputs this gives mergeData0, mergeData1 and mergeData2, each bound to
                // a provider that returns the matching string.
                val inputVarNames = mergeInputs.mapIndexed { index, _ -> "mergeData$index" }
                mergeInputs.zip(inputVarNames).forEach {
                    engine.set(it.second, JSStringProvider::class.java, object : JSStringProvider {
                        override fun getString(): String = it.first
                    })
                }
                engine.set("feedInput", JSStringProvider::class.java, object : JSStringProvider {
                    override fun getString(): String = data
                })
                // The asset must define merge. It receives the parsed feed first, then the other
                // inputs as raw strings, and its result is serialized back to JSON.
                val source = """
                    $asset
                    var inputs = [JSON.parse(feedInput.getString()), ${inputVarNames.joinToString(", ") { "$it.getString()" }}];
                    mergeOutput = JSON.stringify(merge(inputs));
            """
                val merged = try {
                    engine.evaluate(source) as? String
                } catch (t: Throwable) {
                    // Returning from the lambda here skips the result handling below.
                    return@MergeCallerMerge Single.error(MergeCaller.Failure.JSException(t))
                }
                // The engine is closed only once evaluation has completed
                try {
                    // A null from the safe cast, meaning the result was not a string, also counts
                    // as a merge failure.
                    if (merged.isNullOrEmpty()) {
                        Single.error(MergeCaller.Failure.MergeFailure)
                    } else {
                        Single.just(merged)
                    }
                } finally {
                    engine.close()
                }
            }
        }
    }
}
