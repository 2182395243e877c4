/*
 * Remembers, per edition, the last page index in shared preferences, keyed by a fixed prefix plus
 * the edition UUID.
 */
package fi.selbenix.maggio.reader.editions

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import fi.selbenix.common.utils.AndroidVersionUtils
import java.util.UUID

class ReadingProgressStore(context: Context) {

    private val prefs: SharedPreferences =
        AndroidVersionUtils.legacyPreferences(context)

    /**
     * Returns 0 when nothing has been stored for this edition.
     */
    fun currentPageIndex(editionId: UUID): Int =
        prefs.getInt(LAST_PAGE_INDEX_PREF + editionId, 0)

    fun storeCurrentIndex(editionId: UUID, index: Int) {
        // Negative indexes are ignored, so any earlier stored value stays in place.
        if (index >= 0) {
            prefs.edit {
                putInt(LAST_PAGE_INDEX_PREF + editionId, index)
            }
        }
    }

    companion object {
        private const val LAST_PAGE_INDEX_PREF = "lastPageIndex."
    }
}
