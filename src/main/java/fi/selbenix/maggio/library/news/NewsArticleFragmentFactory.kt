/*
 * Builds NewsArticleFragment instances with argument bundles and presents them under the tag
 * "NewsArticleFragment", either for an article from a feed or for a single remote article. Both
 * push methods check connectivity through NetworkStateProvider first, show a long offline toast
 * and return false when the article can't be shown, and otherwise return true. Feed articles need
 * a connection only when they load from an external URL, while remote articles always need one.
 * Presenting goes through Provider.fragmentPresenter.last, whose presenter is used only when
 * non-null.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment

import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.configuration.NewsArticlesDisplayConfiguration
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource

object NewsArticleFragmentFactory {
    fun pushNewsArticleFragment(
        activity: Activity,
        userProfile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        article: NewsArticle,
        groupId: String?,
        disableSwipe: Boolean = false,
        updateFrontTab: Boolean = true,
        modal: Boolean = false,
        forcedBackTitle: String? = null,
        content: NewsArticleFragment.DynamicFeedContent? = null,
    ): Boolean {
        // False only when the device is offline and the article must load from an external URL;
        // the toast has already been shown by then, so the caller just gets false.
        val checkFailed = !checkNetworkForOnlineArticle(activity, article)

        if (checkFailed) {
            return false
        }

        val articleFragment = createFragment(
            userProfile,
            configuration,
            navigationSource,
            article,
            groupId,
            disableSwipe,
            updateFrontTab,
            modal,
            forcedBackTitle,
            content,
        )

        // The presenter is reached with a safe call, so a null presenter shows nothing, yet the
        // method still returns true below.
        Provider.fragmentPresenter.last { fragmentPresenter ->
            fragmentPresenter?.presentFragment(
                articleFragment,
                "NewsArticleFragment",
                true,
            )
        }

        return true
    }

    /**
     * Unlike pushNewsArticleFragment, this path has no group id, swipe, back-title or
     * dynamic-content options, and the fragment it builds is always modal.
     */
    fun pushNewsArticleFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        navigationSource: NavigationSource,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
    ): Boolean {
        val articleFragment =
            createFragmentForRemoteArticle(activity, article, configuration, navigationSource, updateFrontTab, userProfile)

        return if (articleFragment == null) {
            false
        } else {
            Provider.fragmentPresenter.last { fragmentPresenter ->
                fragmentPresenter?.presentFragment(articleFragment, "NewsArticleFragment", true)
            }
            true
        }
    }

    /**
     * Returns true when connected, or when offline but the article doesn't need its external URL.
     * For example, offline with shouldBeLoadedFromExternalUrl() false still gives true.
     */
    private fun checkNetworkForOnlineArticle(activity: Activity, article: NewsArticle): Boolean {
        val noConnection = !NetworkStateProvider(activity).isInternetConnectionAvailable()

        if (noConnection && article.shouldBeLoadedFromExternalUrl()) {
            Toast.makeText(
                activity,
                Provider.static.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                Toast.LENGTH_LONG,
            ).show()
            return false
        }
        return true
    }

    private fun createFragment(
        profile: UserProfile,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource?,
        article: NewsArticle,
        groupId: String?,
        disableSwipe: Boolean,
        updateFrontTab: Boolean,
        modal: Boolean,
        forcedBackTitle: String?,
        content: NewsArticleFragment.DynamicFeedContent?,
    ): NewsArticleFragment {
        // Either the article itself or the caller's flag is enough to turn swiping off.
        val swipeDisabled = article.swipeDisabled || disableSwipe

        // Caller-supplied dynamic content takes precedence; only without it is swiper content
        // built from the profile, group id and source feed URL.
        val contentOrEmpty = content?.swiperContent()
            ?: swiperContent(profile, groupId, article.sourceFeedUrl, swipeDisabled, NewsArticleIdentification(article))

        val bundle = Bundle().apply {
            putString("source_article_publisher_id", article.publisherId)
            putString("source_article_content_hash", article.contentHash)
            putBoolean("should_disable_swiper", swipeDisabled)

            // The feed index, feed URL and group id are stored only when swiping is on, so a
            // non-swipable fragment gets no feed position keys at all.
            if (!swipeDisabled) {
                putInt("source_article_feed_index", article.originalIndex)
                putString("source_feed_url", article.sourceFeedUrl)
                putString("group_id", groupId)
            }
            putParcelable("news_display_configuration", configuration)
            putParcelable("navigation_source", source)
            putBoolean("update_front_tab", updateFrontTab)
            putBoolean("modal", modal)
            putString("forced_back_title", forcedBackTitle)
            putParcelable("content", contentOrEmpty)
            // The link-extractor script key is written only when the whole appConfig, newsConfig
            // and script chain is non-null; otherwise the key is absent from the bundle.
            profile.appConfig?.newsConfig?.universalLinkParserJs?.let {
                putString("articles_link_id_extractor_js", it)
            }
        }

        return NewsArticleFragment().apply {
            arguments = bundle
        }
    }

    private fun createFragmentForRemoteArticle(
        activity: Activity,
        article: NewsArticle,
        configuration: NewsArticlesDisplayConfiguration?,
        source: NavigationSource?,
        updateFrontTab: Boolean,
        userProfile: UserProfile,
    ): Fragment? {
        //Remote article can be added only if an internet connection is present:
        val hasInternetConnection = NetworkStateProvider(activity).isInternetConnectionAvailable()

        // Returning null here makes pushNewsArticleFragmentForRemoteArticle return false without
        // presenting anything.
        return if (!hasInternetConnection) {
            Toast.makeText(
                activity,
                Provider.static.localeContext.getString(R.string.ui_article_not_available_in_offline_mode),
                Toast.LENGTH_LONG,
            ).show()
            null
        } else {
            // This bundle has no should_disable_swiper, source_feed_url or group_id keys, and its
            // content holds only this one article.
            val bundle = Bundle().apply {
                putString("source_article_publisher_id", article.publisherId)
                putString("source_article_content_hash", article.contentHash)
                putInt("source_article_feed_index", article.originalIndex)
                putParcelable("news_display_configuration", configuration)
                putParcelable("navigation_source", source)
                putBoolean("update_front_tab", updateFrontTab)
                // Modal is forced to true here, whatever the caller wants.
                putBoolean("modal", true)
                putParcelable(
                    "content",
                    ArticleSwiperContent(listOf(article)),
                )
                userProfile.appConfig?.newsConfig?.universalLinkParserJs?.let {
                    putString("articles_link_id_extractor_js", it)
                }
            }

            NewsArticleFragment().apply {
                arguments = bundle
            }
        }
    }
}
