/*
 * Converts a JSON array of rule objects into a list of RemoteReporting.Rule for Gson. deserialize
 * hands the array to filterRules, which builds each rule from its action (via action), an optional
 * matcher (via matcher) and, recursively, its nested "filter_rules" array. No state is kept
 * between calls.
 */
package fi.selbenix.common.appconfig

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.lang.reflect.Type

internal class RuleDeserializer : JsonDeserializer<List<RemoteReporting.Rule>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<RemoteReporting.Rule> {
        return filterRules(json)
    }

    private fun action(obj: JsonObject): RemoteReporting.Action {
        // The action text is lowercased before matching, so "Enable" and "ENABLE" both give
        // Enable, and any other value throws IllegalStateException.
        return when (obj["action"].asString.lowercase()) {
            "enable" -> RemoteReporting.Action.Enable
            "disable" -> RemoteReporting.Action.Disable
            else -> throw IllegalStateException("Unknown action: ${obj["action"]}")
        }
    }

    private fun filterRules(element: JsonElement): List<RemoteReporting.Rule> {
        return element.asJsonArray
            .map { it.asJsonObject }
            .map {
                val action = action(it)
                // A rule with no "matcher" object gets a null matcher.
                val matcher = it.getAsJsonObject("matcher")?.let { matcher(it) }
                // Sub-rules are read only when "filter_rules" is a JSON array, and any other value
                // gives an empty list.
                val subRules = if (it.has("filter_rules") && it["filter_rules"].isJsonArray) {
                    filterRules(it["filter_rules"].asJsonArray)
                } else {
                    listOf()
                }
                RemoteReporting.Rule(
                    action = action,
                    matcher = matcher,
                    filterRules = subRules
                )
            }
    }

    private fun matcher(it: JsonObject): RemoteReporting.Matcher {
        // The branches are tried in order, so an object holding "all": true and "context_key"
        // gives All, while "all": false falls through to the later keys.
        return when {
            it.has("all") && it["all"].asBoolean -> RemoteReporting.Matcher.All
            it.has("context_key") -> {
                val key = it["context_key"].asString
                if (it.has("context_value")) {
                    val value = it["context_value"].asString
                    RemoteReporting.Matcher.ContextKeyValue(key = key, value = value)
                } else {
                    RemoteReporting.Matcher.ContextKey(key = key)
                }
            }
            it.has("message_has_prefix") -> {
                val prefix = it["message_has_prefix"].asString
                RemoteReporting.Matcher.MessagePrefix(messagePrefix = prefix)
            }
            else -> RemoteReporting.Matcher.None
        }
    }
}
