/*
 * Parses an issue XML built in the test and checks the resulting Issue's title, publish date,
 * pages, file references, table of contents and spreads. It then saves the Issue as JSON and loads
 * it back, expecting the same guid, spreads and table of contents. page builds one page element
 * whose PDF preview is named after its guid, with optional extra attributes. The ad page is marked
 * replaceable by customized ads and the issue names an ad slot, and the test expects that page to
 * be dropped.
 */
package fi.selbenix.maggio.reader.model

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class IssueXMLParserTest {
    /**
     * The attributes go into the opening tag as given, so an empty string leaves a plain page
     * element.
     */
    private fun page(guid: String, attributes: String = "") =
        """<page $attributes><guid>$guid</guid><verticalpage width="600" height="800"><ppreview>file://pages/$guid.pdf</ppreview></verticalpage></page>"""

    private val metadata = """<?xml version="1.0" encoding="UTF-8"?>
        <issue guid="3b1f0c52-4a8e-4a57-9d5e-1a2b3c4d5e6f" zoom_enabled="1" use_spreads="true" maximum_zoom_factor="4"
            published_date="2024-05-03 06:00:00 +0000" display_type="pdf" product_name="Daily News" product_tag="daily"
            product="fi.example.daily" metadata_version="3" package_version="2" richie_ad_slot_name="epaper">
          <prerenderportraitsize_unzoomed/>
          <issuedescription>Daily 3.5.2024</issuedescription>
          <items>
            <item><id>a1</id><category>Front</category><title>Cover</title>${page("p1")}</item>
            <item><id>a2</id><category>News</category><title>Local news</title>
              ${page("p2")}${page("ad", "replaceable_by_customized_ads=\"1\"")}${page("p3")}</item>
            <item><id>a3</id><title>Puzzles</title><intent>not_shown_in_toc</intent><spread_layout>right</spread_layout>
              ${page("p4")}</item>
          </items>
        </issue>"""

    @Test
    fun editionMetadataGivesPagesSpreadsAndTableOfContentsAndSurvivesSaving() {
        val issue = IssueXMLParser().parse(metadata.byteInputStream())

        assertEquals("Daily 3.5.2024", issue.title)
        // The published_date with its +0000 offset, as epoch milliseconds.
        assertEquals(1714716000000L, issue.publishDate.time)
        // a page that customized ads replace is left out when the edition has an ad slot
        assertEquals(listOf("p1", "p2", "p3", "p4"), issue.pages.map { it.guid })
        assertEquals("pages/p2.pdf", issue.pages[1].portraitPageOrientation!!.pageFileReference.filePath)
        // Puzzles carries the not_shown_in_toc intent, so only two articles are listed.
        assertEquals(listOf("Cover", "Local news"), issue.articlesForToc.map { it.title })
        // the cover is alone on the right, then pages pair up, and an article set to start on the right does
        assertEquals(listOf(null to "p1", "p2" to "p3", null to "p4"), issue.spreads.map { it.leftPage?.guid to it.rightPage?.guid })

        val saved = File(RuntimeEnvironment.getApplication().filesDir, "issue.json")
        // The JSON is written as text and read back by loadIssue from the file.
        saved.writeText(issue.jsonRepresentation().toString())
        val loaded = Issue.loadIssue(saved)
        assertEquals(issue.guid, loaded.guid)
        assertEquals(listOf(null to "p1", "p2" to "p3", null to "p4"), loaded.spreads.map { it.leftPage?.guid to it.rightPage?.guid })
        assertEquals(listOf("Cover", "Local news"), loaded.articlesForToc.map { it.title })
        // The cover's empty left side comes back as null rather than as a page.
        assertNull(loaded.spreads[0].leftPage)
    }
}
