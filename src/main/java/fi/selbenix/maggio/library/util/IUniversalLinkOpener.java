/*
 * Defines the contract for recognising universal links and trying to open them. The open call gets
 * the navigation source, the identification of the article currently open and a Boolean callback
 * for loading errors, and returns a SelectionItemAction.
 */
package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.library.news.NewsArticleIdentification;
import fi.selbenix.maggio.library.news.SelectionItemAction;
import fi.selbenix.maggio.library.ui.NavigationSource;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IUniversalLinkOpener {

    boolean isUniversalLink(String url);
    SelectionItemAction tryToOpenUniversalLink(String url, NavigationSource source, NewsArticleIdentification currentlyOpenArticleId, Function1<? super Boolean, Unit> onLoadingError);
}
