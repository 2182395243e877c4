/*
 * Holds only a private string constant whose value is "tab".
 */
package fi.selbenix.common.ui.tabbar;

public final class TabFragmentKt {
    private static final String TAB_ID_KEY = "tab";
}
