/*
 * Bundles a WebView with its container, ad wrapper and progress bar plus per-article state, and
 * listens for login changes.
 */
package fi.selbenix.maggio.library.news

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.maggio.library.login.LoginStateProvider

/**
 * Class for holding a WebView and some state.
 */
class WebViewHolder(val webView: WebView,
                    val containerView: ViewGroup,
                    val mraidWebViewWrapper: MraidWebViewWrapper,
                    val progressBar: ProgressBar,
                    publisherId: String) : LoginStateProvider.Listener {
    var article: NewsArticleFeedArticle? = null
    var baseUrl: String? = null
    var initialUrlLoaded = false
    var publisherId = publisherId

    /**
     * Reloads the page on every status change, whatever the new state is.
     */
    override fun onUserLoggedInStatusChanged(status: LoginStateProvider.LoginState) {
        webView.reload()
    }
}
