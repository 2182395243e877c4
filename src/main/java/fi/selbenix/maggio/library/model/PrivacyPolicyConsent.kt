/*
 * Stores and reads a user's privacy consent in SharedPreferences under three keys suffixed with
 * the policy version: an IAB string, a US string and a comma-joined list of accepted keys. A
 * choice counts as made only when all three are present for the current version. Until then,
 * answers come from the accepted-by-default list. setConsentData writes all three values together
 * and then notifies registered listeners, which are held weakly so this class does not keep them
 * alive.
 */
package fi.selbenix.maggio.library.model

import android.content.SharedPreferences
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
import java.lang.ref.WeakReference

/**
 * skipConsentModalOnLaunch only affects needsConsentChoice; it does not change which keys count as
 * accepted.
 */
public class PrivacyPolicyConsent(
    private val sharedPreferences: SharedPreferences,
    private val privacyPolicyVersion: Int,
    private val acceptedKeysByDefault: List<String>,
    private val skipConsentModalOnLaunch: Boolean,
) : PrivacyPolicyConsentInterface {
    /**
     * Weak references let registered listeners be garbage collected; cleared entries stay in the
     * list and are skipped when notifying.
     */
    private var listeners = ArrayList<WeakReference<PrivacyPolicyConsentListener>>()

    private val consentChoiceReceived: Boolean
        get() {
            // All three strings must be stored under the current version's keys; after a version
            // bump the old keys no longer match, so this becomes false again.
            return sharedPreferences.getString(Constants.IabStringKey.versionedKey(), null) != null &&
                sharedPreferences.getString(Constants.UsStringKey.versionedKey(), null) != null &&
                sharedPreferences.getString(Constants.AcceptedKeysKey.versionedKey(), null) != null
        }

    private val userMadeAChoice: Boolean
        get() {
            return consentChoiceReceived
        }

    private val _hasConsent: Boolean
        get() {
            if (userMadeAChoice) {
                val storedKeys = sharedPreferences.getString(Constants.AcceptedKeysKey.versionedKey(), null)
                // A stored empty string means the user accepted nothing.
                if (storedKeys == null || storedKeys.isBlank()) {
                    return false
                }

                // Any non-blank stored list counts as consent, since splitting a non-blank string
                // yields at least one element.
                return storedKeys.split(",").isNotEmpty()
            }
            // Before a choice is stored, consent exists exactly when the default list is
            // non-empty.
            return acceptedKeysByDefault.isNotEmpty()
        }

    public val needsConsentChoice: Boolean
        get() {
            // True only when the modal is not skipped and no complete choice is stored for this
            // version.
            return !(skipConsentModalOnLaunch || consentChoiceReceived)
        }

    private fun notifyListeners() {
        for (it in listeners) {
            // Objects might have been garbage collected at this point
            val listener: PrivacyPolicyConsentListener = it.get() ?: continue
            listener.onPrivacyPolicyChanged(iabString, usString, acceptedKeys)
        }
    }

    // After bumping the version of the privacy policy, a user's stored consent is ignored.
    // This way a user is prompted to reconfirm their consent.
    private fun String.versionedKey(): String {
        // For example, MaggioPrivacyPolicyConsent-Iab with version 3 becomes
        // MaggioPrivacyPolicyConsent-Iab-3.
        return "$this-$privacyPolicyVersion"
    }

    override fun addListener(listener: PrivacyPolicyConsentListener) {
        for (listenerWeakRef in listeners) {
            // Compared by identity, so adding the same listener twice keeps a single entry, while
            // an equal but distinct object is still added.
            if (listenerWeakRef.get() === listener) {
                return
            }
        }

        listeners.add(WeakReference(listener))
    }

    override fun getAcceptedKeys(): List<String> {
            val storedKeys = sharedPreferences.getString(Constants.AcceptedKeysKey.versionedKey(), null)

            return if (storedKeys != null && storedKeys.isEmpty()) {
                // An empty stored string means no keys are accepted
                listOf()
            } else if (storedKeys != null) {
                // For example, stored "a,b" yields ["a", "b"]; entries are not trimmed, so "a, b"
                // yields " b" with a leading space.
                storedKeys.split(",")
            } else if (userMadeAChoice) {
                if (_hasConsent) {
                    listOf("richie")
                } else {
                    listOf()
                }
            } else {
                acceptedKeysByDefault
            }
        }

    override fun getAnalyticsPrivacyPolicyConsentString(): String {
            val storedKeys = sharedPreferences.getString(Constants.AcceptedKeysKey.versionedKey(), null)

            // The stored string is returned as is, even when empty; only when nothing is stored
            // does it fall back to "richie" or an empty string, depending on consent.
            return storedKeys ?: if (_hasConsent) {
                "richie"
            } else {
                ""
            }
        }

    override fun getIabString(): String {
            return sharedPreferences.getString(Constants.IabStringKey.versionedKey(), null) ?: ""
        }

    override fun getUsString(): String {
            return sharedPreferences.getString(Constants.UsStringKey.versionedKey(), null) ?: ""
        }

    override fun hasPrivacyConsentForKey(key: String): Boolean {
        if (userMadeAChoice) {
            // The key "richie" is answered by overall consent rather than by membership in the
            // stored list.
            if (key == "richie") {
                return _hasConsent
            }

            val storedKeys = sharedPreferences.getString(Constants.AcceptedKeysKey.versionedKey(), null)
            // Exact match against the comma-split list: with "a,b" stored, "b" gives true and "c"
            // gives false.
            return storedKeys?.split(",")?.contains(key) == true
        }

        return acceptedKeysByDefault.contains(key)
    }

    public fun setConsentData(iabString: String, usString: String, acceptedKeys: List<String>) {
        // Joined with commas to match the split done by the readers.
        val acceptedKeysString = acceptedKeys.joinToString(",")
        val sharedPreferencesEditor = sharedPreferences.edit()
        sharedPreferencesEditor.putString(Constants.IabStringKey.versionedKey(), iabString)
        sharedPreferencesEditor.putString(Constants.UsStringKey.versionedKey(), usString)
        sharedPreferencesEditor.putString(Constants.AcceptedKeysKey.versionedKey(), acceptedKeysString)
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // listeners notified next already read the new strings through the getters.
        sharedPreferencesEditor.apply()

        notifyListeners()
    }

    private object Constants {
        const val IabStringKey = "MaggioPrivacyPolicyConsent-Iab"
        const val UsStringKey = "MaggioPrivacyPolicyConsent-Us"
        const val AcceptedKeysKey = "MaggioPrivacyPolicyConsent-Keys"
    }

}
