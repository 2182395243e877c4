/*
 * Defines the three callbacks that page view tracking implements: one for a plain page navigation,
 * one for a navigation shown with an overlay, and one for close.
 */
package fi.selbenix.maggio.library.news.analytics;

import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.ui.NavigationSource;

// Receives page view events
public interface PageViewEventListener {
    /**
     * The page position arrives as indexes and counts within the article and within the issue,
     * together with whether the reader has premium access.
     */
    public void onNavigatedToPage(NewsArticle article, NavigationSource navigationSource, Gesture gesture, String page, int pageIndexInArticle, int pageCountInArticle, int articleIndexInIssue, boolean hasPremiumAccess);
    public void onNavigatedToPageWithOverlay(NewsArticle article);
    public void onClose();
}
