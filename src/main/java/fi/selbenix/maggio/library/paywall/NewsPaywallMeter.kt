/*
 * Meters free article reads per calendar month by storing the used publisher ids and a timestamp
 * in one map under a single store key. Every read goes through checkedPersistedValues, which wipes
 * the stored map once the clock has moved into a different month, so counts reset lazily on first
 * access. Building the meter arms a timer for the start of next month. Each firing re-arms the
 * timer and then notifies periodChangeListener.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.interfaces.Clock
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class NewsPaywallMeter(val meterConfig: NewsPaywallMeterConfig, private val meterDataStore: MeterDataStore, private val clock: Clock, private val timerFactory: (nextFireDate: Date, onTimeReached: () -> Unit) -> Unit) {

    private fun checkedPersistedValues(): MutableMap<String, Any> {
        // Compares only the year and month against the clock, in the default time zone; a null
        // date counts as outside the current period.
        fun isDateInCurrentPeriod(date: Date?): Boolean {
            if (date == null) return false
            val givenCalendar = GregorianCalendar().also { it.time = date }
            val currentCalendar = GregorianCalendar().also { it.time = clock.currentDate }
            return currentCalendar[Calendar.YEAR] == givenCalendar[Calendar.YEAR] &&
                currentCalendar[Calendar.MONTH] == givenCalendar[Calendar.MONTH]
        }

        var persistedValues = meterDataStore.get("RichieNewsPaywall").orEmpty()

        // A map without a CalendarPeriod key yields null here, so it is cleared below as well.
        val persistedDate = persistedValues["CalendarPeriod"]?.let { Date(it as Long) }
        return if (isDateInCurrentPeriod(persistedDate)) {
            persistedValues.toMutableMap()
        } else {
            // If we are already in a new period, clear the persisted values.
            persistedValues = mutableMapOf()
            // Writing the emptied map back keeps last month's ids from reappearing on later reads.
            meterDataStore.set("RichieNewsPaywall", persistedValues)
            persistedValues
        }
    }

    val remainingFreeArticlesStateText: String
        get() {
            val numberOfRemainingFreeArticles = numberOfRemainingFreeArticles()
            return meterConfig.freeArticlesFormatString.formattedForCount(numberOfRemainingFreeArticles)
        }

    fun numberOfRemainingFreeArticles(): Int {
        // Clamped at zero: with 5 allowed per period and 7 stored ids, this gives 0 rather than
        // -2.
        val value = meterConfig.freeArticlesPerPeriod - numberOfUsedFreeArticles()
        if (value < 0) return 0
        return value
    }

    val areAllFreeArticlesUsed: Boolean
        get() {
            return numberOfRemainingFreeArticles() == 0
        }

    val freeArticlesPerPeriod: Int
        get() = meterConfig.freeArticlesPerPeriod

    val getAccessText: String?
        get() = meterConfig.getAccessString

    private fun idsWithAccess(): List<String> =
        (checkedPersistedValues()["UsedIds"] as Array<String>? ?: arrayOf()).toList()

    /**
     * The timer is armed during construction, but its callback reads periodChangeListener only
     * when it fires, so a listener assigned afterwards is still notified.
     */
    init {
        scheduleTimerToNotifyWhenPeriodChanges()
    }

    var periodChangeListener: (() -> Unit)? = null

    fun numberOfUsedFreeArticles(): Int = idsWithAccess().size

    fun useFreeArticle(publisherId: String) {
        // Returning early once the limit is reached means this method never grows the id list past
        // freeArticlesPerPeriod.
        if (areAllFreeArticlesUsed) return
        val entries = checkedPersistedValues()
        val ids = entries["UsedIds"] as Array<String>? ?: arrayOf()
        entries["UsedIds"] = ids.plus(publisherId)
        // The current timestamp marks the entries as belonging to this month for
        // checkedPersistedValues.
        entries["CalendarPeriod"] = clock.currentDate.time
        meterDataStore.set("RichieNewsPaywall", entries)
    }

    fun hasAccessTo(publisherId: String): Boolean {
        return idsWithAccess().contains(publisherId)
    }

    fun debug_resetMeter() {
        meterDataStore.set("RichieNewsPaywall", mutableMapOf<String, Any>())
    }

    private fun scheduleTimerToNotifyWhenPeriodChanges() {
        timerFactory(startOfNextPeriod()) {
            // The next month's timer is scheduled before the listener runs, so the chain continues
            // even if the listener throws.
            scheduleTimerToNotifyWhenPeriodChanges()
            periodChangeListener?.invoke()
        }
    }

    // Periods are always calendar months.
    private fun startOfNextPeriod(): Date {
        val calendar = GregorianCalendar()
        val currentDate = clock.currentDate
        calendar.time = currentDate
        // For 15 March 10:30 this yields 1 April 00:00:00 local time; in December the month
        // becomes 12, which the lenient calendar rolls into January of the next year.
        calendar[Calendar.DAY_OF_MONTH] = 1
        calendar[Calendar.MONTH] = calendar[Calendar.MONTH] + 1
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        val startOfNextPeriod = calendar.time
        return startOfNextPeriod
    }
}
