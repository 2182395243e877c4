/*
 * Makes sure a Firebase push token is stored in shared preferences and reports this as a Single
 * for the app launch sequence. ensureFirebaseId creates a subject, stores it and registers this
 * object as a preferences listener. It then succeeds at once if the token key exists, or asks
 * FirebaseTokenUpdater for a token and saves it. A non-empty token written by any other code also
 * completes the subject through onSharedPreferenceChanged, while a delayed check fails it after
 * the timeout. Errors from the subject are turned into a Unit result by onErrorReturn.
 */
package fi.selbenix.maggio.library.notifications

import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.rx.isCompleted
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.AppLaunchLogForwarder
import fi.selbenix.maggio.library.LaunchCompletedSteps
import fi.selbenix.maggio.library.LaunchError
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class FirebaseTokenUpdateListener(
    private val sharedPreferences: SharedPreferences,
    private val launchLogListener: AppLaunchLogForwarder
) : SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Holds the subject from the latest ensureFirebaseId call so the preference listener can
     * complete it; each call replaces it.
     */
    private var firebaseIdSubject: SingleSubject<Unit>? = null
    private val tokenUpdater: FirebaseTokenUpdater

    /**
     * Checks only that the key exists, so a stored empty string counts as a token here, unlike in
     * onSharedPreferenceChanged.
     */
    private fun hasToken(): Boolean {
        return sharedPreferences.contains("push_instance_token")
    }

    // Fails the subject if no Firebase id has arrived within the timeout.
    private fun timeoutFetchAfterTimeout(subject: SingleSubject<Unit>) {
        // The runnable is posted on the current looper's handler; if the subject has already
        // finished by then, it does nothing.
        AndroidVersionUtils
            .currentLooperHandler()
            .postDelayed(
                {
                    if (!subject.isCompleted()) {
                        Log.error("Could not get Firebase id")
                        subject.onError(
                            Exception(LaunchError.FIREBASE_ID_TIMEOUT.code)
                        )
                    }
                },
                TIMEOUT_AFTER_MILLIS
            )
    }

    fun ensureFirebaseId(): Single<Unit> {
        return SingleSubject.create<Unit>().also(
            block = { singleSubject: SingleSubject<Unit> ->
                firebaseIdSubject = singleSubject
                sharedPreferences.registerOnSharedPreferenceChangeListener(this)
                if (hasToken()) {
                    launchLogListener.onStepCompleted(LaunchCompletedSteps.ENSURE_FIREBASE_ID.value)
                    singleSubject.onSuccess(Unit)
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                } else {
                    // Only this path fetches a token and arms the timeout.
                    tokenUpdater.updateToken(completion = { token: String? ->
                        if (
                            token != null && !hasToken() &&
                            !singleSubject.isCompleted()
                        ) {
                            // The listener is removed before the write, so this object's own write
                            // does not trigger onSharedPreferenceChanged as well.
                            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                            sharedPreferences
                                .edit()
                                .putString(
                                    PREF_FIREBASE_TOKEN,
                                    token
                                ).apply()
                            launchLogListener.onStepCompleted(
                                LaunchCompletedSteps.ENSURE_FIREBASE_ID.value
                            )
                            if (!singleSubject.isCompleted()) {
                                singleSubject.onSuccess(Unit)
                            }
                        } else if (token == null) {
                            if (!singleSubject.isCompleted()) {
                                singleSubject.onError(
                                    Exception(LaunchError.FIREBASE_ID_NULL.code)
                                )
                            }
                        }
                    }, error = { exception: Exception ->
                        if (!singleSubject.isCompleted()) {
                            // The message joins the error code and the exception message with a
                            // space.
                            singleSubject.onError(
                                Exception(
                                    "${LaunchError.FIREBASE_ID_RETRIEVING.code} ${exception.message}"
                                )
                            )
                        }
                    })
                    timeoutFetchAfterTimeout(subject = singleSubject)
                }
            }
        ).onErrorReturn { }
    }

    override fun onSharedPreferenceChanged(
        preferences: SharedPreferences?,
        key: String?
    ) {
        // Empty tokens leave the listener registered, so a later non-empty write can still
        // complete the subject.
        if (key == PREF_FIREBASE_TOKEN) {
            preferences?.getString(PREF_FIREBASE_TOKEN, null)?.let { instanceToken ->
                if (instanceToken.isNotEmpty()) {
                    val subject = firebaseIdSubject
                    if (subject != null && !subject.isCompleted()) {
                        subject.onSuccess(Unit)
                    }
                    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this)
                }
            }
        }
    }

    companion object {
        private const val PREF_FIREBASE_TOKEN = "push_instance_token"

        /**
         * 15 * 1000 = 15000 ms before the subject fails.
         */
        private const val TIMEOUT_AFTER_MILLIS: Long = 15 * 1000
    }

    init {
        // Each listener instance gets its own updater.
        tokenUpdater = FirebaseTokenUpdater()
    }
}
