package fi.selbenix.common.javascript

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Runs a script in the JavaScript engine with a Kotlin object exposed under a global name through
 * the Feeds interface. It checks that script calls reach the object's methods with converted
 * arguments, and that the value of the last expression comes back as a string.
 */
class JavaScriptEngineTest {
    interface Feeds {
        fun getString(): String
        fun store(key: String?, value: String?, expiry: Int)
    }

    /**
     * A new engine is made for each test instance and closed after the test.
     */
    private val engine = JavaScriptEngine()

    @After
    fun tearDown() {
        engine.close()
    }

    @Test
    fun runsAScriptThatCallsAJavaObjectSetIntoIt() {
        val stored = mutableListOf<Triple<String?, String?, Int>>()
        engine.set("feedInput", Feeds::class.java, object : Feeds {
            override fun getString(): String = """{"articles": [{"id": "a"}, {"id": "b"}, {"id": "c"}]}"""
            override fun store(key: String?, value: String?, expiry: Int) {
                stored.add(Triple(key, value, expiry))
            }
        })

        // The script calls getString twice and stores the article count as the string "3" with
        // expiry 60. evaluate returns the final statement's JSON string, with article "b" filtered
        // out.
        val result = engine.evaluate(
            """
            function filter(feed) { return feed.articles.filter(function (a) { return a.id !== 'b'; }); }
            feedInput.store('count', String(JSON.parse(feedInput.getString()).articles.length), 60);
            JSON.stringify({ articles: filter(JSON.parse(feedInput.getString())) });
            """
        )

        assertEquals("""{"articles":[{"id":"a"},{"id":"c"}]}""", result)
        assertEquals(listOf(Triple("count", "3", 60)), stored)
    }
}
