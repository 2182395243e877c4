@file:JvmName("PurchaseFlowWebViewCallbacksKt")

package fi.selbenix.maggio.library.news.paywall

import android.net.Uri

import fi.selbenix.common.Log

/**
 * Returns the query parameters of a URL. May be `null` if the URL is broken.
 */
fun Uri.getQueryParameters(): Map<String, String>? {
    return try {
        queryParameterNames
    } catch (t: Throwable) {
        Log.warn(t)
        null
    }?.let { queryParameterNames ->
        mutableMapOf<String, String>().apply {
            queryParameterNames.forEach {
                getQueryParameter(it)?.let { value -> this[it] = value }
            }
        }
    }
}
