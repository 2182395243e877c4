/*
 * Exposes an untyped StateFlow that observers read to learn whether horizontal scrolling is
 * allowed.
 */
package fi.selbenix.common.webview;

import kotlinx.coroutines.flow.StateFlow;

public interface HorizontalScrollObserver
{
    StateFlow getAllowHorizontalScroll();
}
