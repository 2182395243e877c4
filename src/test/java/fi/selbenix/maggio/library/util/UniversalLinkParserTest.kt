/*
 * Checks that UniversalLinkParser runs a JavaScript parse function and maps each result_type it
 * returns to a UniversalLinkParserResult. The mapped results cover article ids, section front ids,
 * edition titles with their product tag, section URLs joined onto a base, and none. A script that
 * throws gives None, so the link is left unhandled. Each test calls invalidate once it is done
 * with its parser.
 */
package fi.selbenix.maggio.library.util

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UniversalLinkParserTest {
    // A universal link parser script as the app config's news config carries it.
    private val script = """
        function parse(url) {
            var m = url.match(/\/article\/([a-z0-9-]+)$/);
            if (m) return { result_type: "article", id: m[1] };
            m = url.match(/\/section\/([a-z]+)\?page=([0-9]+)$/);
            if (m) return { result_type: "section_front", url: { path: "sections/" + m[1] + ".json", params: { page: m[2] } } };
            m = url.match(/\/edition\/([a-z]+)\/(.+)$/);
            if (m) return { result_type: "edition", title: decodeURIComponent(m[2]), product_tag: m[1] };
            if (url.indexOf("/tab/") >= 0) return { result_type: "section_front", id: url.split("/tab/")[1] };
            return { result_type: "none" };
        }
    """.trimIndent()

    @Test
    fun theScriptsResultTypesBecomeTheLinksTargets() {
        val parser = UniversalLinkParser(script)

        assertEquals(UniversalLinkParserResult.Article("a-123"), parser.parse("https://news.example/article/a-123"))
        assertEquals(UniversalLinkParserResult.SectionFront("sports"), parser.parse("https://news.example/tab/sports"))
        // The title arrives already URI-decoded by the script, and the product tag is the path
        // part before it.
        assertEquals(
            UniversalLinkParserResult.Edition.Title("Monday 1", "daily", 1),
            parser.parse("https://news.example/edition/daily/Monday%201"),
        )
        // The section result keeps the script's path and params: path sections/local.json with
        // page 2 becomes that path on the base with the query page=2.
        val section = parser.parse("https://news.example/section/local?page=2") as UniversalLinkParserResult.SectionFrontUrl
        assertEquals("https://feeds.example/v1/sections/local.json?page=2", section.urlWithBase("https://feeds.example/v1/"))
        // No pattern matches and the URL has no /tab/, so the script returns none.
        assertEquals(UniversalLinkParserResult.None, parser.parse("https://elsewhere.example/"))
        parser.invalidate()
    }

    @Test
    fun aScriptThatFailsLeavesTheLinkUnhandled() {
        val parser = UniversalLinkParser("function parse(url) { throw new Error('broken'); }")

        // A URL that the working script would map to an article still gives None once the script
        // throws.
        assertEquals(UniversalLinkParserResult.None, parser.parse("https://news.example/article/a-123"))
        parser.invalidate()
    }
}
