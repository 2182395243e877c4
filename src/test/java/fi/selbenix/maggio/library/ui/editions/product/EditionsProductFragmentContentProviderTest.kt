/*
 * Tests that the product content provider turns a served edition feed into a model whose newest
 * edition leads and whose archive sections group the newest year by month and earlier years by
 * year. A test backend serves five editions, and the Editions feed is updated and awaited. An
 * EditionsStandalone built over it then feeds the provider, whose contentFlow is collected on a
 * MainScope. Only the first two sections arrive filled, and expanding a collapsed one emits a new
 * model with that section's editions. tearDown cancels the scope before stopping the backend.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.app.Application
import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.editions.EditionsTestBackend
import fi.selbenix.editions.EditionsTestBackend.TestEdition
import fi.selbenix.maggio.library.editions.EditionsDownloadFailurePaywallPresenter
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext
import java.util.Locale
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditionsProductFragmentContentProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = EditionsTestBackend(context)
    private val scope = MainScope()

    @After
    fun tearDown() {
        scope.cancel()
        backend.stop()
    }

    @Test
    fun theArchiveGroupsTheLatestYearByMonthAndEarlierYearsByYear() {
        backend.serve(
            TestEdition("5a0c4f1e-0000-4000-8000-000000000011", "2024-05-02", "Daily 2.5."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000012", "2024-04-30", "Daily 30.4."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000013", "2024-04-02", "Daily 2.4."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000014", "2023-12-24", "Daily 24.12."),
            TestEdition("5a0c4f1e-0000-4000-8000-000000000015", "2022-06-01", "Daily 1.6."),
        )
        val editions = backend.startEditions()
        // Stays null until the feed callback runs, so waiting for non-null waits for the update to
        // end whatever its outcome.
        var updated: Boolean? = null
        editions.updateFeed { updated = it }
        backend.waitUntil { updated != null }
        val localeContext = LocaleContext(context, Locale.ENGLISH)
        val standalone = EditionsStandalone(
            editions, context, EditionsDownloadFailurePaywallPresenter(null),
            ForegroundToastPoster(context, ApplicationLifecycle(object : ApplicationLifecycle.Callbacks {
                override fun onAppToBackground() = Unit
                override fun onAppToForeground() = Unit
            }, false)),
            localeContext,
        )

        // The provider gets the same English locale context as the standalone, which is why the
        // section titles below are English month names.
        val provider = EditionsProductFragmentContentProvider(listOf("org/daily"), standalone, scope, localeContext)
        var model: EditionsProductModel? = null
        // model is replaced on each emission; this job is cancelled at the end of the test, and
        // the scope is cancelled again in tearDown.
        val collecting = scope.launch { provider.contentFlow.collect { model = it.model } }
        backend.waitUntil { model != null }

        assertEquals("Daily 2.5.", model!!.latestEdition.title)
        // The first two sections are loaded at once, the others when they are expanded
        assertEquals(
            listOf("May 2024" to listOf("Daily 2.5."), "April 2024" to listOf("Daily 30.4.", "Daily 2.4."), "2023" to emptyList(), "2022" to emptyList<String>()),
            model!!.sections.map { section -> section.title to section.editions.map { it.title } },
        )

        // Kept so the wait below can spot the next emission by identity, which needs the provider
        // to emit a new model object rather than change this one.
        val expanded = model!!
        // Index 2 is the first collapsed section, the year before the newest, which holds a single
        // edition.
        provider.updateWithExpandedSection(expanded.sections[2])
        backend.waitUntil { model !== expanded }
        assertEquals(listOf("Daily 24.12."), model!!.sections[2].editions.map { it.title })
        collecting.cancel()
    }

}
