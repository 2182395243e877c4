package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * Minimal FrameLayout implementation which just delegates
 * everything to the FrameLayout base implementation.
 */
internal class PlainFrameLayout(context: Context) : FrameLayout(context)
