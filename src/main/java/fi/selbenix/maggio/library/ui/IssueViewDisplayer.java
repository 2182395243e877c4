/*
 * Scrolls to show the issue named by a string, passing a Boolean to the callback.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public interface IssueViewDisplayer {

    void scrollToDisplayIssue(String str, Function1<? super Boolean, Unit> function1);
}
