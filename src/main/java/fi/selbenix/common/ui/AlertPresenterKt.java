/*
 * Holds private constants for alert display state: a time threshold and two string keys.
 */
package fi.selbenix.common.ui;

public final class AlertPresenterKt {
    /**
     * Evaluates to 1000 * 60 * 5 = 300,000, the millisecond count for five minutes.
     */
    private static final int ALWAYS_SHOW_THRESHOLD = 1000 * 60 * 5; // 5 min

    private static final String KEY_LAST_ALERT_IDENTIFIER = "lastAlertIdentifierKey";
    private static final String KEY_LAST_SHOWN_PREFIX = "lastshown";
}
