/*
 * Forwards the app's analytics events to Firebase Analytics using rules read from the "firebase"
 * section of the analytics configuration. The factory parses that section into event specs, user
 * property templates and an optional consent key, then builds the logger with collection already
 * switched on or off. Each incoming event is matched against the spec triggers, and its parameters
 * are rendered from event and external attributes into a Bundle. External attributes are kept
 * between calls and also feed the user property templates. A consent listener turns collection
 * back on or off whenever the privacy choices change.
 */
package fi.selbenix.firebaseanalytics

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.LibraryEventLogger
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration
import fi.selbenix.common.analytics.http.HttpEventMustacheBodyRenderer
import fi.selbenix.common.extensions.prefix
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import fi.selbenix.common.safeUncheckedCast
import fi.selbenix.common.utils.allLetTuple

import org.json.JSONObject

class FirebaseAnalyticsEventLogger(
  private val firebaseAnalytics: FirebaseAnalytics,
  isEnabled: Boolean,
  private val eventSpecs: List<EventSpec>,
  private val userPropertySpecs: Map<String, String>,
  private val privacyPolicyConsent: PrivacyPolicyConsentInterface?,
  private val requiredPrivacyPolicyConsentKey: String?,
) : LibraryEventLogger {

  //region Factory

  companion object {

    /**
     * Missing or mistyped config values fall back to defaults: not disabled, no specs, no user
     * properties and no consent key.
     */
    fun create(
      context: Context,
      analyticsConfig: HttpAnalyticsConfiguration,
      ppci: PrivacyPolicyConsentInterface?,
    ): FirebaseAnalyticsEventLogger {
      val firebase = analyticsConfig.external?.get("firebase")
      val disabled = firebase?.get("disabled") as? Boolean ?: false
      // Malformed spec entries are dropped by parseEventSpecs rather than failing the whole list.
      val eventSpecs = firebase?.get("events")?.safeUncheckedCast<List<Map<String, Any>>>()?.parseEventSpecs()
        ?: emptyList()
      val userPropertySpecs = firebase?.get("user_properties")?.safeUncheckedCast<Map<String, String>>()
        ?: emptyMap()
      val requiredPrivacyPolicyConsentKey = firebase?.get("required_privacy_policy_consent_key") as? String

      //If no condition set or if no ppci has been initialized let's enable firebase
      val hasUserConsent = if (requiredPrivacyPolicyConsentKey != null && ppci != null) {
        // Example: with key "x" and no consent for it, hasUserConsent is false, so the logger
        // starts with collection off.
        ppci.hasPrivacyConsentForKey(requiredPrivacyPolicyConsentKey)
      } else true

      // A "disabled" flag overrides consent, and the logger then gets no consent interface, so no
      // listener is registered to re-enable it.
      val isEnabled = !disabled && hasUserConsent
      return FirebaseAnalyticsEventLogger(
        FirebaseAnalytics.getInstance(context),
        isEnabled,
        eventSpecs,
        userPropertySpecs,
        if (disabled) null else ppci,
        requiredPrivacyPolicyConsentKey
      )

    }
  }

  //endregion

  //region Variables

  private val renderer: HttpEventMustacheBodyRenderer = HttpEventMustacheBodyRenderer
  private val externalAttributes = mutableMapOf<String, Any>()
  /**
   * The listener only changes the enabled state when both the consent interface and the required
   * key exist.
   */
  private val privacyPolicyConsentListener =  object: PrivacyPolicyConsentListener {
    override fun onPrivacyPolicyChanged(
      iabString: String?,
      usString: String?,
      acceptedKeys: List<String>
    ) {
      val (ppconsent, consentKey) = allLetTuple(
        privacyPolicyConsent,
        requiredPrivacyPolicyConsentKey
      ) ?: return

      setEnabled(ppconsent.hasPrivacyConsentForKey(consentKey))
    }
  }

  /**
   * Holds the last value pushed to Firebase, so onEvent can skip work while collection is off.
   */
  private var isEnabled: Boolean = isEnabled

  init {
    // Pushes the starting state to Firebase before the listener is attached, so Firebase matches
    // the factory's decision.
    setEnabled(isEnabled)
    privacyPolicyConsent?.addListener(privacyPolicyConsentListener)
  }


  //endregion

  //region Logic
  private fun evaluateEventSpec(spec: EventSpec, event: Event) {
    // Two separate gates apply: the logger-wide consent key and the spec's own key. Either one can
    // suppress the event, and they are only checked when a consent interface exists.
    privacyPolicyConsent?.let {
      requiredPrivacyPolicyConsentKey?.let { key ->
        if (!it.hasPrivacyConsentForKey(key))
          return
      }
      spec.requiredPrivacyPolicyConsentKey?.let { key ->
        if (!it.hasPrivacyConsentForKey(key))
          return
      }
    }

    val parameters = spec.parameters.mapValues { entry ->
      val attributes = event.attributes?.let { it + externalAttributes } ?: if (externalAttributes.isEmpty()) null else externalAttributes
      val rendered = renderer.renderTemplate(entry.value, attributes)

      // Parameter values are cut to 100 characters
      rendered?.prefix(100) ?: ""
    }

    // Every parameter is stored as a string; a template that renders to null becomes an empty
    // string.
    val bundle = Bundle()
    parameters.forEach { entry -> bundle.putString(entry.key, entry.value) }

    firebaseAnalytics.logEvent(spec.event, bundle)
  }

  //endregion

  //region LibraryEventLogger

  override fun onCreate(context: Context) = Unit

  override fun onEvent(event: Event) {
    if (!isEnabled) {
      return
    }

    // One event name can trigger several specs, and each matching spec logs its own Firebase
    // event.
    eventSpecs.forEach { spec ->
      if (spec.triggers.contains(event.name)) {
        evaluateEventSpec(spec, event)
      }
    }
  }

  /**
   * User properties are re-rendered right away because their templates read only external
   * attributes.
   */
  override fun addExternalAttributes(externalAttributes: MutableMap<String, Any>) {
    this.externalAttributes.putAll(externalAttributes)
    updateUserProperties()
  }

  override fun removeExternalAttribute(externalAttribute: String) {
    this.externalAttributes.remove(externalAttribute)
    updateUserProperties()
  }

  override fun resumeSession() = Unit

  /**
   * The JSON object is ignored here; the call only refreshes user properties.
   */
  override fun setGlobalAttributes(obj: JSONObject?) {
    updateUserProperties()
  }

  override fun setSignedIn(signedIn: Boolean) = Unit

  override fun startSession() {
    updateUserProperties()
  }

  override fun endSession() = Unit

  //endregion

  private fun setEnabled(isEnabled: Boolean) {
    this.isEnabled = isEnabled
    firebaseAnalytics.setAnalyticsCollectionEnabled(isEnabled)
  }

  private fun updateUserProperties() {
    userPropertySpecs.forEach { entry ->
      val rendered = renderer.renderTemplate(entry.value, externalAttributes) ?: ""
      // An empty render is passed as null, which clears that user property in Firebase.
      firebaseAnalytics.setUserProperty(entry.key, rendered.ifEmpty { null })
    }
  }

}

/**
 * Unchecked casts only test the outer type, so wrongly typed list or map contents are not caught
 * here. An entry missing triggers, event or params is skipped.
 */
private fun List<Map<String, Any>>.parseEventSpecs(): List<EventSpec> {
  return mapNotNull { spec ->
    val triggers = spec["triggers"] as? List<String>
    val event = spec["event"] as? String
    val parameters = spec["params"] as? Map<String, String>

    if (triggers != null && event != null && parameters != null) {
      EventSpec(
        triggers,
        event,
        parameters,
        spec["required_privacy_policy_consent_key"] as? String
      )
    } else {
      null
    }
  }
}
