/*
 * Contract for bringing a tab into view by its id, optionally tied to an issue UUID and a callback
 * that receives a Boolean when the animation ends.
 */
package fi.selbenix.maggio.library.ui;

import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface SwiperScroller {

    void showTabFor(String issueTabId);

    void showTabFor(String tabId, UUID issueId, Function1<? super Boolean, Unit> onAnimationEnded);
}
