/*
 * Adds a one-line debug rendering of a WebView request: URL, method, headers, main-frame flag and
 * redirect flag.
 */
@file:JvmName("LocalAssetUrlInterceptorKt")

package fi.selbenix.maggio.library.news

import android.webkit.WebResourceRequest

internal fun WebResourceRequest.debugString(): String {
    return "WebResourceRequest(url=$url, method=$method, requestHeaders=$requestHeaders, isForMainFrame=$isForMainFrame, isRedirect=$isRedirect)"
}
