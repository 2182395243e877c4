/*
 * Turns a URL into in-app navigation: it first matches purchase-flow callback URLs (sign in,
 * subscribe, register), then runs the configured JavaScript link parser. Each recognised result
 * goes to the matching constructor callback or, for articles, to NewsArticleOpener, and the method
 * returns a UniversalLinkAction naming what happened. Every branch except the article one calls
 * completion(true) before returning. invalidate closes the parser's JavaScript engine, so it
 * belongs after the last tryToOpenUniversalLink call.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity

import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo

internal class UniversalLinkOpener(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val sectionIdFound: (String) -> Unit,
    private val sectionUrlFound: (UniversalLinkParserResult.SectionFrontUrl) -> Unit,
    private val signIn: (Map<String, String>) -> Unit,
    private val registerNewUser: (Map<String, String>) -> Unit,
    private val purchaseFlow: (Map<String, String>) -> Unit,
    private val issueBookmark: (EditionOpeningInfo) -> Unit,
    private val sectionAsset: (String) -> Unit,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
) {
    /**
     * One parser, built from the script text, serves every link this opener handles.
     */
    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)
    fun invalidate() {
        universalLinkParser.invalidate()
    }

    /**
     * Purchase-flow callbacks are checked before the JS parser, so a URL matching both is treated
     * as a sign-in, subscribe or register step.
     */
    fun tryToOpenUniversalLink(url: String, navigationSource: NavigationSource, completion: (Boolean) -> Unit): UniversalLinkAction {
        val callback = PurchaseFlowWebViewCallbacks.onCallback(url)
        when (callback) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                signIn(callback.params)
                completion(true)
                return UniversalLinkAction.SIGN_IN
            }
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                purchaseFlow(callback.params)
                completion(true)
                return UniversalLinkAction.PURCHASE_FLOW
            }
            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                registerNewUser(callback.params)
                completion(true)
                return UniversalLinkAction.REGISTER_USER
            }
            else -> {}
        }
        val result = universalLinkParser.parse(url)
        when (result) {
            is UniversalLinkParserResult.Article -> {
                if (newsArticleProvider != null) {
                    // Completion is handed to the article opener, so it may run after this method
                    // has already returned ARTICLE_PRESENTED, carrying whatever success value that
                    // opener reports.
                    NewsArticleOpener(newsArticleProvider, userProfile, activity, remoteArticlesPresenter).openArticleId(result.id, null, navigationSource, addToBackStack = true, animated = true, completion = { completion(it) })
                    return UniversalLinkAction.ARTICLE_PRESENTED
                }
                // Without an article provider the link still completes with true, though the
                // returned action is NOT_HANDLED.
                completion(true)
                return UniversalLinkAction.NOT_HANDLED
            }
            is UniversalLinkParserResult.SectionFront -> {
                sectionIdFound(result.tabId)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.SectionFrontUrl -> {
                sectionUrlFound(result)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.Edition -> {
                // Edition results, by id or by title, become EditionOpeningInfo before reaching
                // the bookmark callback.
                issueBookmark(EditionOpeningInfo.fromUniversalLinkResult(result))
                completion(true)
                return UniversalLinkAction.EDITION_PRESENTED
            }
            is UniversalLinkParserResult.SectionAsset -> {
                sectionAsset(result.name)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.None -> {
                completion(true)
                return UniversalLinkAction.NOT_HANDLED
            }
        }
    }
}
