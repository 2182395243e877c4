/*
 * Defines the storage key strings for IAB and US privacy consent data and for the list of consent
 * keys.
 */
package fi.selbenix.maggio.library.model;

public final class PrivacyPolicyConsentKt {
  public static final String IAB_KEY = "MaggioPrivacyPolicyConsent-Iab";
  public static final String US_KEY = "MaggioPrivacyPolicyConsent-Us";
  public static final String KEYS_KEY = "MaggioPrivacyPolicyConsent-Keys";
}
