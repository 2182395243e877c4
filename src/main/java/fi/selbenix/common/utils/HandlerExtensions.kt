/*
 * Lets a Handler post take the lambda last, as a trailing block, and posts to the calling thread's
 * looper without a Handler in hand.
 */
package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper
import fi.selbenix.common.Log

fun Handler.postDelayed(delayMillis: Long, block: () -> Unit) {
    postDelayed(block, delayMillis)
}

/**
 * A thread without a Looper only logs a warning, and the block is never run.
 */
fun postDelayed(delayMillis: Long, block: () -> Unit) {
    val looper = Looper.myLooper()
    if (looper != null) {
        Handler(looper).postDelayed(delayMillis, block)
    } else {
        Log.warn { "No looper available" }
    }
}

/**
 * The token lets `removeCallbacksAndMessages(token)` cancel the post; `uptimeMillis` is measured
 * on the SystemClock.uptimeMillis clock.
 */
fun Handler.postAtTime(uptimeMillis: Long, token: Any, block: () -> Unit) {
    postAtTime(block, token, uptimeMillis)
}
