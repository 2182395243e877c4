/*
 * Sets a named context entry to one of two configured values, depending on whether privacy policy
 * consent for its key is granted. fromConfig builds an instance from a Gson JSON object.
 */
package fi.selbenix.common.analytics.http

import com.google.gson.JsonObject
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface

class BoundParameterConsent(
    private val name: String,
    private val consentKey: String,
    private val valueIfConsent: Any,
    private val valueIfNoConsent: Any
) : BoundParameter {

    override fun injectIntoContext(context: MutableMap<String, Any>, privacyPolicyConsent: PrivacyPolicyConsentInterface) {
        if (privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
            context[name] = valueIfConsent
        } else {
            context[name] = valueIfNoConsent
        }
    }

    companion object {
        /**
         * Returns null when parameter, value.consent_key or either branch value is missing, and
         * the inner returns leave fromConfig itself. For example, {parameter:p,
         * value:{consent_key:k, if_consent_given:1, if_consent_not_given:0}} sets p to the JSON
         * element 1 or 0.
         */
        fun fromConfig(jsonObject: JsonObject): BoundParameterConsent? {
            return jsonObject.get("parameter")?.asString?.let { name ->
                val valueObject = jsonObject.get("value")?.asJsonObject

                valueObject?.get("consent_key")?.asString?.let { consentKey ->
                    val valueIfConsent = valueObject.get("if_consent_given") ?: return null
                    val valueIfNoConsent = valueObject.get("if_consent_not_given") ?: return null

                    BoundParameterConsent(name, consentKey, valueIfConsent, valueIfNoConsent)
                }
            }
        }
    }
}
