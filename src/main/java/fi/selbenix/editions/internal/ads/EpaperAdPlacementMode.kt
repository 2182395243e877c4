/*
 * Maps a raw string to EpaperAdPlacementMode ignoring case; null yields PREPLACED, and
 * unrecognised values are logged, then yield PREPLACED.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.common.Log

import java.util.Locale

internal fun getEpaperAdPlacementMode(rawValue: String?): EpaperAdPlacementMode {
    try {
        return EpaperAdPlacementMode.valueOf(rawValue?.uppercase(Locale.ROOT) ?: "PREPLACED")
    } catch (e: Exception) {
        Log.info("Unsupported ad placement mode $rawValue")
    }
    return EpaperAdPlacementMode.PREPLACED
}
