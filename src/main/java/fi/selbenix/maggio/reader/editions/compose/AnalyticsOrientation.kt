package fi.selbenix.maggio.reader.editions.compose

import android.content.res.Configuration
import fi.selbenix.maggio.reader.editions.analytics.EditionsReaderOrientation

/**
 * The orientation of the screen as the reader's analytics events report it.
 */
internal fun Configuration.analyticsOrientation(): EditionsReaderOrientation =
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        EditionsReaderOrientation.Landscape
    } else {
        EditionsReaderOrientation.Portrait
    }
