/*
 * Checks that SearchFeedURLProvider form-encodes the query into each {{query}} placeholder: spaces
 * become +, & becomes %26, and ä becomes its UTF-8 percent escapes.
 */
package fi.selbenix.maggio.library.news

import org.junit.Assert.assertEquals
import org.junit.Test

class SearchFeedURLProviderTest {
    @Test
    fun queryIsEncodedIntoEveryPlaceholderOfTheTemplate() {
        val provider = SearchFeedURLProvider("https://search.example/feed?q={{query}}&title={{query}}")

        assertEquals(
            "https://search.example/feed?q=sauna+%26+s%C3%A4%C3%A4&title=sauna+%26+s%C3%A4%C3%A4",
            provider.getUrl("sauna & sää"),
        )
    }
}
