/*
 * Limits news-cache vacuuming to at most once per 24 hours, using a timestamp kept in
 * SharedPreferences. The timestamp is written before the vacuum is launched, so a failed or
 * still-running vacuum still counts. The vacuum itself runs later, in the main coroutine scope.
 */
@file:JvmName("NewsCacheKt")

package fi.selbenix.maggio.library.news.cache

import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.getDate
import fi.selbenix.common.putDate
import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

import java.util.Date
import java.util.concurrent.TimeUnit

private val LastVacuumCacheDate = "lastvacuumcachedate"

fun vacuumNewsCache(preferences: SharedPreferences) {
    val vacuumDate = preferences.getDate(LastVacuumCacheDate)

    // A missing date counts as 0, so the first call always goes on to vacuum.
    val vacuumAgeMillis = vacuumDate?.time ?: 0L
    if (Date().time - vacuumAgeMillis <= TimeUnit.HOURS.toMillis(24)) {
        Log.debug { "Last vacuum date is less than 24 hours ago: $vacuumDate" }
        return
    }

    Log.debug { "Vacuuming news cache" }

    preferences.editAndApply {
        putDate(LastVacuumCacheDate, Date())
    }

    Scopes.INSTANCE.main.launchWithOuterScope {
        // A failed cache lookup is only logged, and a null value skips the vacuum.
        runCatching { Provider.newsCache.single.valueOrThrow() }
            .onFailure { Log.warn(it) }
            .getOrNull()?.value?.vacuum()
    }
}
