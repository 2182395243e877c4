package fi.selbenix.common.utils

import android.content.Context
import android.content.res.Configuration

/**
 * Night bits are masked out of uiMode; a null resources or configuration makes the comparison
 * false.
 */
fun Context.isDarkModeEnabled() = (resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK)) == Configuration.UI_MODE_NIGHT_YES
