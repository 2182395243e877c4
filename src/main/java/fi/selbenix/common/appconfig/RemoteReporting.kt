/*
 * Decides whether a remote reporting event should be enabled or disabled by walking a tree of
 * filter rules. The top-level action first checks that the event's service is covered, then asks
 * each rule in order and takes the first non-null answer. Each rule tests its matcher, then gives
 * its child rules the first chance to answer before falling back to its own action. Matchers
 * inspect the event's context map or its message.
 */
package fi.selbenix.common.appconfig

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.safeUncheckedCast
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class RemoteReporting(
    @SerializedName("services") public val services: Collection<String>,
    @JsonAdapter(RuleDeserializer::class) @SerializedName("filter_rules") @SerialName("filter_rules") public val filterRules: List<Rule>,
) {
    /**
     * Returns the action of the first filter rule that matches the event,
     * or null if the event's service is not covered or no rule matches.
     */
    public fun action(event: RemoteReportingEvent): Action? {
        // A "*" entry acts as a wildcard covering every service.
        if (services.contains("*") || services.contains(event.service)) {
            return filterRules.firstNotNullOfOrNull { it.action(event) }
        } else {
            return null
        }
    }

    @Serializable(ActionSerializer::class)
    public sealed class Action {
        public data object Enable : Action()
        public data object Disable : Action()
    }

    @Serializable(MatcherSerializer::class)
    public sealed class Matcher {
        public data object All : Matcher()
        public data object None : Matcher()
        public data class ContextKey(val key: String) : Matcher()
        public data class ContextKeyValue(val key: String, val value: String) : Matcher()
        /**
         * The prefix match is case-sensitive, and an empty prefix matches every message.
         */
        public data class MessagePrefix(val messagePrefix: String) : Matcher()

        public fun matches(event: RemoteReportingEvent): Boolean {
            /**
             * A null context makes both key matchers false.
             */
            return when (this) {
                is None -> false
                is All -> true
                is ContextKey -> event.context?.safeUncheckedCast<Map<String, Any?>>()?.containsKey(key) ?: false
                is ContextKeyValue -> event.context?.safeUncheckedCast<Map<String, Any?>>()?.let {
                    // Matches only when the stored value equals the string, so a number stored
                    // under the key never matches.
                    it.containsKey(key) && it[key] == value
                } ?: false
                is MessagePrefix -> event.message.startsWith(messagePrefix)
            }
        }
    }

    /**
     * A rule with no children returns its own action whenever its matcher matches.
     */
    @Serializable
    public data class Rule(
        @SerialName("action") val action: Action,
        @SerialName("matcher") public val matcher: Matcher?,
        @SerialName("filter_rules") public val filterRules: List<Rule> = listOf(),
    ) {
        public fun action(event: RemoteReportingEvent): Action? {
            // A null matcher never matches, so that rule and all its children yield null. Example:
            // a Disable rule matching All, with an Enable child matching the prefix "x", gives
            // Enable for the message "xy" and Disable for "ab".
            if (matcher?.matches(event) == true) {
                return filterRules.firstNotNullOfOrNull { it.action(event) } ?: action
            } else {
                return null
            }
        }
    }
}
