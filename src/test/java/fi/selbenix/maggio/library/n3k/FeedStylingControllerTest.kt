/*
 * Lays out a fixed four-article section feed with FeedStylingController and checks which articles
 * share a row and where each frame lies. layOut parses the feed and a spec built with the
 * N3kSpecJson helpers. It starts the load once the test is subscribed to layoutOutput and takes
 * the first output. Only the spec and the view width change between tests. At 400 the articles get
 * 150-wide columns at x 10 and 170, and at 500 a third column at 330.
 */
package fi.selbenix.maggio.library.n3k

import android.text.format.DateFormat
import fi.selbenix.common.NormalClock
import fi.selbenix.common.sharedstate.SharedStateStorage
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.n3k.N3kSpecJson.flowForEach
import fi.selbenix.maggio.library.n3k.N3kSpecJson.layout
import fi.selbenix.maggio.library.n3k.N3kSpecJson.num
import fi.selbenix.maggio.library.n3k.N3kSpecJson.op
import fi.selbenix.maggio.library.n3k.N3kSpecJson.rectangle
import fi.selbenix.maggio.library.n3k.N3kSpecJson.ref
import fi.selbenix.maggio.library.n3k.N3kSpecJson.spec
import fi.selbenix.maggio.library.n3k.N3kSpecJson.str
import fi.selbenix.maggio.library.n3k.N3kSpecJson.styling
import fi.selbenix.maggio.library.news.DateFormatter
import fi.selbenix.maggio.library.news.NewsArticleDateFormatter
import fi.selbenix.maggio.library.news.NewsFeedParser
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** The N3K layout job: a section feed laid out with the layout spec into rows, as News3000ListController loads it. */
@RunWith(RobolectricTestRunner::class)
// A sandbox of its own: the app started here leaves the SDK's singletons (Richie) started
@Config(instrumentedPackages = ["fi.selbenix.maggio.library.n3k"])
class FeedStylingControllerTest {
    /**
     * The lead is the only big article and the only one with widths, which the third test reads
     * through raw.
     */
    private val feedJson = """
        {"section": {"name": "Front"},
         "articles": [
            {"publisher_id": "lead", "title": "Lead story", "list_layout_style": "big", "widths": [40, 200]},
            {"publisher_id": "a", "title": "Second", "list_layout_style": "small"},
            {"publisher_id": "b", "title": "Third", "list_layout_style": "small"},
            {"publisher_id": "c", "title": "Fourth", "list_layout_style": "small"}
         ]}
    """.trimIndent()

    // A big article spans both columns with a 120dp picture and 5pt padding; the others float left in one column with 60dp.
    private val specJson = spec(
        articleLayouts = listOf(
            layout(
                op("==", ref("self.article.list_layout_style"), str("big")),
                styling(num(2), rectangle(num(120), "picture"), extra = """, "padding": {"single": {"value": {"v": 5, "u": "pt"}}}"""),
            ),
            layout(ref("true"), styling(num(1), rectangle(num(60), "picture"), extra = """, "float": "l"""")),
        ),
    )

    @Test
    fun aSectionFeedIsLaidOutIntoRowsOfColumns() {
        // The lead spans both columns, 150 + 20 + 150 = 310 wide, and is 130 high, 10 more than
        // its picture because of the padding. The small ones pair up below at y 130, and the
        // fourth starts a row at y 190 = 130 + 60.
        val output = layOut(specJson, 400.0)

        val rows = output.positionedItems.map { row -> row.map { it.article!!.articleItem.articleInfo.article.publisherId } }
        assertEquals(listOf(listOf("lead"), listOf("a", "b"), listOf("c")), rows)
        val frames = output.positionedItems.flatten().map { it.positionedItem.frame }
        assertEquals(
            listOf(
                LayoutRect(10.0, 0.0, 310.0, 130.0),
                LayoutRect(10.0, 130.0, 150.0, 60.0),
                LayoutRect(170.0, 130.0, 150.0, 60.0),
                LayoutRect(10.0, 190.0, 150.0, 60.0),
            ),
            frames,
        )
    }

    @Test
    fun aWideViewHasThreeColumnsAndAFloatingItemOfNoSpanTakesTheWholeRow() {
        val floatLeft = """, "float": "l""""
        // With span 0, the lead is 310 wide and 120 high with no padding, yet still has its row to
        // itself. The three small ones fill the next row.
        val output = layOut(
            spec(
                articleLayouts = listOf(
                    layout(op("==", ref("self.article.list_layout_style"), str("big")), styling(num(0), rectangle(num(120), "picture"), extra = floatLeft)),
                    layout(ref("true"), styling(num(1), rectangle(num(60), "picture"), extra = floatLeft)),
                ),
            ),
            500.0,
        )

        val frames = output.positionedItems.flatten().map { it.positionedItem.frame }
        assertEquals(
            listOf(
                LayoutRect(10.0, 0.0, 310.0, 120.0),
                LayoutRect(10.0, 120.0, 150.0, 60.0),
                LayoutRect(170.0, 120.0, 150.0, 60.0),
                LayoutRect(330.0, 120.0, 150.0, 60.0),
            ),
            frames,
        )
    }

    @Test
    fun aChildWiderThanTheFlowWrapsOntoARowOfItsOwn() {
        // Each value in the lead's widths list becomes a box 20 high, placed in a flow 100 wide.
        val boxes = flowForEach(ref("self.article.raw.widths"), num(100), rectangle(num(20), "box", """, "width": ${ref("foreachItem")}"""))
        val output = layOut(
            spec(
                articleLayouts = listOf(
                    layout(op("==", ref("self.article.list_layout_style"), str("big")), styling(num(2), boxes)),
                    layout(ref("true"), styling(num(1), rectangle(num(60), "picture"))),
                ),
            ),
            400.0,
        )

        // The lead's boxes 40 and 200 wide in a flow 100 wide: each row centred, the wide one on a row of its own
        val flow = output.positionedItems.first().single().positionedItem.children.single()
        // 40 centred in 100 starts at (100 − 40) / 2 = 30. 200 goes on the next row at y 20 and
        // starts at (100 − 200) / 2 = −50.
        assertEquals(listOf(LayoutRect(30.0, 0.0, 40.0, 20.0), LayoutRect(-50.0, 20.0, 200.0, 20.0)), flow.children.map { it.frame })
    }

    /**
     * Returns the first LayoutOutput the controller emits for the feed laid out in a view of the
     * given width.
     */
    private fun layOut(specJson: String, viewWidth: Double): LayoutOutput {
        val application = RuntimeEnvironment.getApplication()
        val localeContext = Provider.static.localeContext
        val controller = FeedStylingController(
            DriverFactory(
                articleDateFormatter = NewsArticleDateFormatter(DateFormatter(DateFormat.is24HourFormat(application), localeContext), localeContext),
                clock = NormalClock(),
                eventWriter = LibraryAnalytics,
                typefaceMetrics = TypefaceMetrics(),
                savedArticles = SavedArticles(),
                sharedStateStorage = SharedStateStorage(),
            )
        )
        // The fixed feed must yield visible items and a content hash for the load below.
        val feed = NewsFeedParser.parseNewsFeed(feedJson)
        val layoutSpec = LayoutSpecProviderKt.processAsset(specJson.toByteArray())!!

        return runBlocking {
            withTimeout(10_000) {
                // load runs from onSubscription, so it starts only after first() has subscribed
                // and its output reaches this collector. withTimeout fails the test if nothing
                // comes within 10 s.
                controller.layoutOutput.onSubscription {
                    // Every asset access returns null, and the view rectangle is viewWidth by 800,
                    // so only the width differs between tests.
                    controller.load(
                        feed.visibleItems!!,
                        feed.contentHash!!,
                        feed.section,
                        layoutSpec,
                        AssetAccess({ null }, { null }, { null }),
                        1.0,
                        ViewInfo(colorMode(application), 2.0, LayoutRect(0.0, 0.0, viewWidth, 800.0)),
                        false,
                        userIsSignedInProvider = UserIsSignedInProvider { false },
                        sdkIntegrations = SDKIntegrations(null),
                    )
                }.first()
            }
        }
    }
}
