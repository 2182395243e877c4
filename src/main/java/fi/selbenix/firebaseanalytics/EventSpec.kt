/*
 * Value holder pairing trigger strings with an event name, its parameters and a nullable consent
 * key.
 */
package fi.selbenix.firebaseanalytics

data class EventSpec(
  val triggers: List<String>,
  val event: String,
  val parameters: Map<String, String>,
  val requiredPrivacyPolicyConsentKey: String?
)
