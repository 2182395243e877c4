/*
 * Checks that remote-reporting filter rules decide which error events get reported. The same rule
 * set is parsed once with Gson and once with the kotlinx serializer, and both results are compared
 * against one expected table of events and decisions.
 */
package fi.selbenix.common.appconfig

import fi.selbenix.common.JsonSerialization
import org.junit.Assert.assertEquals
import org.junit.Test

class RemoteReportingTest {
    // service, message, context -> reported?
    private val expected = listOf(
        Triple("other", "Timeout while loading", null) to true,
        Triple("sentry", "Timeout while loading", null) to false,
        Triple("sentry", "Boom", mapOf("url" to "https://keep")) to true,
        Triple("sentry", "Boom", mapOf("url" to "https://drop")) to false,
        Triple("sentry", "Boom", null) to true,
    )

    /**
     * Runs each expected event through shouldAcceptRemoteReportingEvent and pairs it with the
     * decision, so a mismatch shows which event differs; an event for a service outside "services"
     * is expected to be reported whatever the rules say.
     */
    private fun decisions(configs: Collection<RemoteReporting>) = expected.map { (event, _) ->
        event to shouldAcceptRemoteReportingEvent(configs, event.first, event.second, event.third)
    }

    @Test
    fun appConfigRulesFilterTheReportedEvents() {
        val config = GsonProvider.defaultGson.fromJson(
            """{"services": ["sentry"], "filter_rules": [
                 {"action": "disable", "matcher": {"message_has_prefix": "Timeout"}},
                 {"action": "disable", "matcher": {"context_key": "url"},
                  "filter_rules": [{"action": "enable", "matcher": {"context_key": "url", "context_value": "https://keep"}}]}]}""",
            RemoteReporting::class.java
        )

        assertEquals(expected, decisions(listOf(config)))
    }

    @Test
    fun sdkConfigRulesFilterTheReportedEvents() {
        // Same rules except that the second action is spelled "Disable", and the test expects this
        // decoder to give the same decisions.
        val config = JsonSerialization.default.decodeFromString(
            RemoteReporting.serializer(),
            """{"services": ["sentry"], "filter_rules": [
                 {"action": "disable", "matcher": {"message_has_prefix": "Timeout"}},
                 {"action": "Disable", "matcher": {"context_key": "url"},
                  "filter_rules": [{"action": "enable", "matcher": {"context_key": "url", "context_value": "https://keep"}}]}]}"""
        )

        assertEquals(expected, decisions(listOf(config)))
    }
}
