/*
 * Exposes a metered paywall access level to expressions as the flags isFree, isMetered and
 * isNoAccess. Each flag is true only for its matching enum value, and other names give null.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.news.NewsArticle.MeteredPaywallAccess

class EvaluationNamespaceMeteredPaywallAccessWrapper(val access: MeteredPaywallAccess) : EvaluationNamespace {
    override operator fun get(name: String): Any? {
        return when (name) {
            "isFree" -> access == MeteredPaywallAccess.FREE
            "isMetered" -> access == MeteredPaywallAccess.METERED
            "isNoAccess" -> access == MeteredPaywallAccess.NO_ACCESS
            else -> null
        }
    }
}
