/*
 * Builds the archive model from the edition provider's per-year and per-month counts and from
 * date-ranged edition queries. It keeps the latest model in a field and publishes it on a
 * replaying shared flow. Full rebuilds run at start and after each feed update, and are emitted as
 * New. Single sections loaded later on request are spliced into the kept model and emitted as
 * Update. All work runs in the given lifecycle scope, and failures are logged rather than thrown.
 */
package fi.selbenix.maggio.library.ui.editions.product

import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.editionCountsAsync
import fi.selbenix.editions.nextAsync
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.util.LocaleContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * The content of a product's editions archive: the latest edition, then the editions grouped by
 * month for the year of the latest edition and by year before it, newest first. The first
 * [EditionsProductFragmentContentProviderKt.DEFAULT_EXPANDED_SECTION_COUNT] sections are loaded at once; the others are loaded when they
 * are expanded. The archive is reloaded whenever the editions feed is updated.
 */
internal class EditionsProductFragmentContentProvider(
    private val productTags: List<String>,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: CoroutineScope,
    private val localeContext: LocaleContext,
) {
    /**
     * Replay of one hands a collector that subscribes late the most recent update at once.
     */
    private val contentMutableFlow = MutableSharedFlow<EditionsProductModelUpdate>(replay = 1)
    val contentFlow: SharedFlow<EditionsProductModelUpdate> = contentMutableFlow.asSharedFlow()

    /**
     * The last published model. It is null before the first load, when the product has no edition,
     * or when building failed; section requests do nothing while it is null.
     */
    private var model: EditionsProductModel? = null

    /**
     * Read through the standalone at each use rather than kept in a field.
     */
    private val editionProvider: EditionProvider
        get() = editionsStandalone.editions.editionProvider

    init {
        // The first load and each load after a feed update run as separate coroutines of the same
        // scope, so all of them stop when the scope is cancelled.
        lifecycleScope.launch { load() }
        editionsStandalone.updateFlow.onEach { load() }.launchIn(lifecycleScope)
    }

    private suspend fun load() {
        // A failed build is logged and published as a null model, the same as a product without
        // editions.
        val newModel = try {
            buildModel()
        } catch (throwable: Throwable) {
            Log.warn(throwable)
            null
        }
        model = newModel
        contentMutableFlow.emit(EditionsProductModelUpdate.New(newModel))
    }

    private suspend fun buildModel(): EditionsProductModel? {
        // A one-item page of the product's editions gives the latest edition; with none there is
        // no archive to build.
        val latestEdition = editionProvider.editions(productTags, pageSize = 1).nextAsync().editions.firstOrNull()
            ?: return null
        val latestYear = calendar(latestEdition.date).get(Calendar.YEAR)

        // The counts map is keyed by year strings, each holding a map keyed by month strings; keys
        // that are not numbers are skipped.
        val counts = editionProvider.editionCountsAsync(productTags)
        val sections = mutableListOf<EditionsSection>()
        // Example: a latest edition in 2024, with counts for 2024 (months 1 to 3), 2023 and 2022,
        // gives the sections March 2024, February 2024, January 2024, 2023 and 2022, in that
        // order.
        counts.keys.mapNotNull { it.toIntOrNull() }.sortedDescending().forEach { year ->
            if (year == latestYear) {
                counts[year.toString()].orEmpty().keys.mapNotNull { it.toIntOrNull() }.sortedDescending().forEach { month ->
                    sections.add(sectionForMonth(year, month, emptyList()))
                }
            } else {
                sections.add(sectionForYear(year, emptyList()))
            }
        }

        // Only the first sections get their editions now, loaded one after another; the rest stay
        // empty until expanded.
        val loadedSections = sections.mapIndexed { index, section ->
            if (index < EditionsProductFragmentContentProviderKt.DEFAULT_EXPANDED_SECTION_COUNT) loadSection(section) else section
        }
        return EditionsProductModel(latestEdition, loadedSections)
    }

    private fun sectionForMonth(year: Int, month: Int, editions: List<Edition>): EditionsSection {
        // LLLL is the stand-alone month name. The formatter uses UTC so that startOf's
        // midnight-UTC date formats as the intended month.
        val format = SimpleDateFormat("LLLL yyyy", localeContext.getLocale()).apply { timeZone = UTC }
        // Month names are lowercase in some locales, so the first letter is title-cased.
        val title = format.format(startOf(year, month)).replaceFirstChar { it.titlecase(localeContext.getLocale()) }
        return EditionsSection(title, editions.sortedByDescending { it.date }, year, month)
    }

    /**
     * A null month marks a whole-year section.
     */
    private fun sectionForYear(year: Int, editions: List<Edition>): EditionsSection =
        EditionsSection(year.toString(), editions.sortedByDescending { it.date }, year, null)

    /**
     * Queries the editions dated from the first day of the section's month or year up to the first
     * day of the next one. Only the first page of results is taken.
     */
    private suspend fun loadSection(section: EditionsSection): EditionsSection {
        val month = section.month
        val begin = startOf(section.year, month ?: 1)
        // For December, month + 1 is 13; Calendar's default lenient handling turns startOf(2023,
        // 13) into January 1, 2024.
        val end = if (month == null) startOf(section.year + 1, 1) else startOf(section.year, month + 1)
        val editions = editionProvider.editions(productTags, begin, end).nextAsync().editions
        return if (month == null) sectionForYear(section.year, editions) else sectionForMonth(section.year, month, editions)
    }

    private suspend fun replaceSection(section: EditionsSection) {
        if (model == null) return
        val loaded = loadSection(section)
        // The model is read again after loading, since a reload may have replaced or cleared it
        // while this call was suspended.
        val currentModel = model ?: return
        val updated = currentModel.copy(
            sections = currentModel.sections.map {
                // Sections are matched by year and month, so a section taken from an earlier model
                // still replaces its counterpart in the current one.
                if (it.year == section.year && it.month == section.month) loaded else it
            },
        )
        model = updated
        contentMutableFlow.emit(EditionsProductModelUpdate.Update(updated))
    }

    fun updateWithExpandedSection(section: EditionsSection) {
        // The caller gets no result, and a failure is only logged.
        lifecycleScope.launch {
            try {
                replaceSection(section)
            } catch (throwable: Throwable) {
                Log.warn(throwable)
            }
        }
    }

    /**
     * Loads the section that the edition belongs to, when it isn't loaded yet.
     */
    fun updateWithSectionContainingEdition(id: UUID): Job = lifecycleScope.launch {
        try {
            // An unknown edition id ends the job without change.
            val edition = editionProvider.editionAsync(id) ?: return@launch
            val date = calendar(edition.date)
            val year = date.get(Calendar.YEAR)
            // Calendar months are zero-based, and adding one matches the 1-based month kept in
            // sections. Example: an edition dated 15 March 2024 UTC gives year 2024 and month 3.
            val month = date.get(Calendar.MONTH) + 1
            val section = model?.sections?.firstOrNull {
                // A year section covers any month of its year; a month section needs the exact
                // month.
                it.year == year && (it.month == null || it.month == month)
            } ?: return@launch
            // A section that already has editions is left as it is.
            if (section.editions.isEmpty()) {
                replaceSection(section)
            }
        } catch (throwable: Throwable) {
            Log.warn(throwable)
        }
    }

    private fun calendar(date: Date): Calendar = Calendar.getInstance(UTC).apply { time = date }

    private fun startOf(year: Int, month: Int): Date = Calendar.getInstance(UTC).apply {
        // clear() zeroes the time fields, so the result is midnight UTC on the first of the month;
        // the 1-based month becomes Calendar's zero-based one.
        clear()
        set(year, month - 1, 1)
    }.time

    private companion object {
        // The catalog counts and filters editions by their publishing dates in UTC
        val UTC: TimeZone = TimeZone.getTimeZone("UTC")
    }
}
