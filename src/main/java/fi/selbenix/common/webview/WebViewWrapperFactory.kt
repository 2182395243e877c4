package fi.selbenix.common.webview

import android.content.Context

object WebViewWrapperFactory {
    /**
     * @param basePath path of the local files the pages load, if any.
     * @param supportNestedScroll whether the web view takes part in nested scrolling with its parents.
     */
    fun webViewWrapper(context: Context, basePath: String?, supportNestedScroll: Boolean): WebViewWrapper =
        WebViewWrapper(context, basePath, supportNestedScroll)
}
