/*
 * Callback that receives the paywall together with the article whose access state changed; both
 * are declared non-null.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import org.jetbrains.annotations.NotNull;

public interface NewsPaywallArticleAccessStateListener {
    void newsPaywallDidChangeAccessState(@NotNull NewsPaywall paywall, @NotNull NewsArticleIdentification article);
}
