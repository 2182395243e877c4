/*
 * Assembles the context map for article analytics. The no-argument overload holds entitlement
 * data, the user token and privacy consent state, and the article overloads put "article" and
 * "section" entries on top of it. The feed-article overload passes the article's raw values with
 * no tab, so "section" is null.
 */
package fi.selbenix.maggio.library.news.analytics

import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.TokenGateway
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle

class NewsArticleAnalyticsDataAggregator(
    private val userTokenGateway: TokenGateway,
    private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
    private val entitlementsProvider: EntitlementsProvider?,
) {

    fun analyticsContextJson(articleFeedArticle: NewsArticleFeedArticle) =
        analyticsContextJson(analyticsDataFromArticle(articleFeedArticle)?.toMutableMap(), null)

    fun analyticsContextJson(articleMap: Map<*, *>?, tabConfiguration: TabConfiguration?): MutableMap<String, Any?> {
        val sectionMap = analyticsSectionDataFromTabConfig(tabConfiguration)?.toMutableMap()
        return analyticsContextJson().apply {
            // Both keys are always put, even with null values.
            put("article", articleMap)
            put("section", sectionMap)
        }
    }

    fun analyticsContextJson(): MutableMap<String, Any?> {
        return HashMap<String, Any?>().apply {
            // Without a consent object the key list is empty, so privacy_policy_consent below
            // becomes false.
            val privacyAcceptedKeys = privacyPolicyConsent?.acceptedKeys ?: emptyList<String>()
            // With no provider the entitlements entry is left out entirely; with a provider
            // lacking analytics data it is an empty map.
            entitlementsProvider?.let {
                put("entitlements", it.analyticsData ?: HashMap<String, Any>())
            }
            put("richie_user_token", userTokenGateway.token)
            put("privacy_policy_consent", privacyAcceptedKeys.isNotEmpty())
            put("privacy_policy_consent_keys", privacyAcceptedKeys)
            // Missing consent strings become empty strings rather than null.
            put("iab_tc_string", privacyPolicyConsent?.iabString ?: "")
            put("us_tc_string", privacyPolicyConsent?.usString ?: "")
        }
    }
}
