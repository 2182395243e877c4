/*
 * Runs a queue of launch screens taken from the app config. opportuneTimeToDisplayWelcomeView
 * drops screens already shown, then hands the rest to presentNextViewIfAvailable. That method
 * walks the list recursively, skipping screens whose trigger script says no or whose asset is
 * missing. Each screen it shows gets its own PurchaseFlowViewPresenter and PurchaseFlowInteractor,
 * and closing it records it as shown and moves on. When the list runs out, currentScreen is
 * cleared and the stored callback runs once.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences
import android.view.ViewGroup
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.javascript.JavaScriptEngine
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.billing.PurchaseManager
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.io.model.ShowOnLaunchConfiguration
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class WelcomeViewPresenter(
    private val httpServerPort: Int,
    private val htmlProvider: AssetPackHtmlProvider,
    private val containerView: ViewGroup,
    private val preferences: SharedPreferences,
    private val legacyPreferences: SharedPreferences,
    private val purchaseManager: PurchaseManager?,
    private val paywallIapContext: PaywallIapContext?,
    private val paywall: NewsPaywall?,
    private val userProfile: UserProfile,
    private val scope: CoroutineScope,
) {
    /**
     * Pairs the configuration on screen with its live presenter, so a restore notification reaches
     * the visible view and marks the right configuration as shown.
     */
    class Screen(
        val screen: ShowOnLaunchConfiguration,
        val presenter: PurchaseFlowViewPresenter,
    )

    companion object {
        /**
         * Lives in the companion object, so every presenter in the process shares it; it holds
         * identifiers of closed screens whose shown flag is not persisted.
         */
        private val shownConfigIdentifiersForCurrentSession = mutableSetOf<String>()

        fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences("welcome_view_prefs", Context.MODE_PRIVATE)
    }

    /**
     * Created lazily by shouldShowScreen and reused for later triggers until invalidate closes it.
     */
    private var jsEngine: JavaScriptEngine? = null
    /**
     * Non-null while a screen is displayed; opportuneTimeToDisplayWelcomeView returns early while
     * it is set, so two sequences never overlap.
     */
    private var currentScreen: Screen? = null
    private var closeCallback: (() -> Unit)? = null

    /**
     * Clearing after the call makes repeated closes a no-op until a new callback is stored.
     */
    private fun close() {
        closeCallback?.invoke()
        closeCallback = null
    }

    private fun prefsKeyForIdentifier(identifier: String): String = "view_identifier_$identifier"
    private fun prefsKeyForTriggerState(identifier: String): String = "trigger_state_identifier_$identifier"

    /**
     * Example: with [A, B, C], A's trigger returns false, so it recurses with [B, C]; B's asset is
     * missing, so it recurses with [C]; C is shown, and when C closes the call with [] ends the
     * sequence.
     */
    private fun presentNextViewIfAvailable(remainingConfigurations: List<ShowOnLaunchConfiguration>) {
        val nextConfiguration = remainingConfigurations.firstOrNull()
        if (nextConfiguration == null) {
            currentScreen = null
            close()
            return
        }

        val nextRemainingConfigurations = remainingConfigurations - nextConfiguration
        // Screens without a trigger script are shown unconditionally.
        if (nextConfiguration.triggerJs != null && !shouldShowScreen(nextConfiguration)) {
            Log.debug { "Trigger JavaScript determined to not show screen: ${nextConfiguration.identifier}" }
            presentNextViewIfAvailable(nextRemainingConfigurations)
            return
        }

        val assetFile = AssetPackHtmlFile.File(nextConfiguration.asset)
        // The looked-up file is used only as an existence check; its value is discarded.
        htmlProvider.file(assetFile) ?: let {
            Log.warn { "Asset not found for screen: $nextConfiguration" }
            presentNextViewIfAvailable(nextRemainingConfigurations)
            return
        }

        val purchaseFlowViewPresenter =
            PurchaseFlowViewPresenter(
                httpServerPort,
                htmlProvider,
                assetFile,
                containerView,
                paywall,
                paywallIapContext,
                PurchaseFlowViewPresenterKt.legacyAccessInformation(),
                scope,
            )

        val interactor =
            PurchaseFlowInteractor(
                purchaseFlowViewPresenter = purchaseFlowViewPresenter,
                purchaseManager = purchaseManager,
                paywallIapContext = paywallIapContext,
            ) {
                saveClosedScreen(nextConfiguration)
                presentNextViewIfAvailable(nextRemainingConfigurations)
            }

        purchaseFlowViewPresenter.listener = interactor
        purchaseFlowViewPresenter.presentView()
        currentScreen = Screen(nextConfiguration, purchaseFlowViewPresenter)
    }

    private fun saveClosedScreen(configuration: ShowOnLaunchConfiguration) {
        shownConfigIdentifiersForCurrentSession.add(configuration.identifier)
        // The session set is always updated, so a non-persisted screen still stays hidden for the
        // rest of the process.
        if (configuration.shouldPersistShownFlagInPreferences) {
            preferences.edit().putBoolean(prefsKeyForIdentifier(configuration.identifier), true).apply()
        }
    }

    private fun shouldShowScreen(configuration: ShowOnLaunchConfiguration): Boolean {
        val js = configuration.triggerJs ?: return false

        return try {
            val jsEngine = jsEngine ?: JavaScriptEngine().also { jsEngine = it }
            val token = userProfile.distfreeToken
            // With no token, putting a null value removes the key, so the script receives an empty
            // object.
            val tokenPayloadJson = token?.let { Jwt(it) }?.getPayloadJson()
            val tokenPayloadJsonObject = if (token != null && tokenPayloadJson != null) JSONObject(tokenPayloadJson) else null
            val entitlement = JSONObject()
            entitlement.put("token", tokenPayloadJsonObject)
            val entitlementJson = entitlement.toString()

            // Escape for embedding inside a double-quoted JavaScript string literal
            val entitlementForJs = entitlementJson.replace("\\", "\\\\").replace("\"", "\\\"")

            val state = preferences.getString(prefsKeyForTriggerState(configuration.identifier), "{}")
            // The configured script must define trigger(entitlement, state) and return an object
            // with a boolean shouldShow and a state. The appended line calls it and stringifies
            // the result. State defaults to "{}" on first run.
            val jsToEvaluate =
                "$js\n JSON.stringify(trigger(JSON.parse(\"$entitlementForJs\"), JSON.parse(\"${state?.replace("\\", "\\\\")?.replace("\"", "\\\"")}\")))"
            // A non-string result fails this cast and lands in the catch below.
            val evalResultJson = jsEngine.evaluate(jsToEvaluate) as String
            val jsonObject = JSONObject(evalResultJson)
            val shouldShow = jsonObject.getBoolean("shouldShow")
            // The new state is stored as JSON text and passed back on the next evaluation, letting
            // the script keep data across launches.
            val newState = jsonObject.get("state").toString()

            preferences.editAndApply {
                putString(prefsKeyForTriggerState(configuration.identifier), newState)
            }

            shouldShow
        } catch (ex: Exception) {
            Log.error(ex)

            RichieErrorReporting.sendErrorReport(
                "Error processing launch screen trigger",
                "Context",
                mapOf(
                    "Exception class" to ex.javaClass.name,
                    "Exception message" to ex.message,
                ),
            )

            false
        }
    }

    /**
     * The next trigger evaluation creates a fresh engine.
     */
    fun invalidate() {
        jsEngine?.close()
        jsEngine = null
    }

    /**
     * Marks the visible screen as shown so later filtering skips it; this does not itself advance
     * to the next screen.
     */
    fun notifyOnRestoredPurchases() {
        currentScreen?.let { screen ->
            screen.presenter.onRestorePurchases()
            saveClosedScreen(screen.screen)
        }
    }

    /**
     * On the early returns the callback is never stored, so it is not invoked.
     */
    fun opportuneTimeToDisplayWelcomeView(callback: () -> Unit) {
        if (currentScreen != null) {
            Log.debug { "Already showing launch views." }
            return
        }

        val config =
            userProfile.appConfig ?: return
        val originalConfigurations =
            config.showOnLaunchConfigurations ?: return

        // Import values of legacy welcome view from shared prefs
        val previouslyShownWithLegacyName =
            legacyPreferences.getBoolean("welcome_view_shown_once_key", false)
        // This runs on every call. If the legacy key is set, any configuration accepting it is
        // recorded as shown.
        originalConfigurations.forEach { configuration ->
            if (configuration.acceptLegacyFlag && previouslyShownWithLegacyName) {
                saveClosedScreen(configuration)
            }
        }

        // alwaysDisplay wins. Otherwise a persisted screen is kept only if its preference key is
        // absent, and a non-persisted one only if it is absent from the session set.
        val configurations =
            originalConfigurations.filter { configuration ->
                configuration.alwaysDisplay || (
                    if (configuration.shouldPersistShownFlagInPreferences) {
                        !preferences.contains(
                            prefsKeyForIdentifier(
                                configuration.identifier,
                            ),
                        )
                    } else {
                        !shownConfigIdentifiersForCurrentSession.contains(configuration.identifier)
                    }
                    )
            }
        if (configurations.isEmpty()) {
            return
        }

        // Stored before presenting, so if every remaining screen is skipped, the empty-list branch
        // invokes it at once.
        closeCallback = callback
        presentNextViewIfAvailable(configurations)
    }
}
