/*
 * Stateless function that casts its argument to NewsNetworkingArticleData and returns
 * StandaloneApp's news-networking result for it.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.news.NewsNetworkingArticleData

public final class `StandaloneApp$$ExternalSyntheticLambda27` : Function1<Any?, Any?> {
    public final override fun invoke(p0: Any?): Any? {
        return StandaloneApp.`configureNewsNetworking$lambda$31`(p0 as NewsNetworkingArticleData);
    }
}
