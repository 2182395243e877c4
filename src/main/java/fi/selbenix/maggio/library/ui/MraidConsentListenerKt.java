/*
 * Holds four private string constants naming keys; the class has no methods that read them.
 */
package fi.selbenix.maggio.library.ui;

public final class MraidConsentListenerKt {
    private static final String KEYS_KEY = "keys";
    private static final String CONSENT_KEY = "consent";
    private static final String US_KEY = "iabUsString";
    private static final String IAB_KEY = "iabTcString";
}
