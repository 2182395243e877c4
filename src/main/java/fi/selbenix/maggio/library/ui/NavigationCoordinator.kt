/*
 * Routes the app's navigation requests to a set of optional presenters, a fragment presenter and
 * an external URL launcher. Each show method follows a fixed order of choices. It prefers an
 * OAuth2 manager or a URL from the app config when available, and otherwise falls back to an
 * in-app presenter. A missing presenter turns the call into a no-op. The "IfNeeded" methods run
 * the callback directly when their presenter is absent, so callers that chain startup steps still
 * continue. invalidate releases the presenters this coordinator was built with.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context

import androidx.fragment.app.Fragment

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.RequestCompletable
import fi.selbenix.maggio.library.login.authentication.OauthSessionType
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager
import fi.selbenix.maggio.library.news.ArticleContext
import fi.selbenix.maggio.library.notifications.settingsui.PushNotificationSettingsFragment
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.paywall.PaywallViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.paywall.WelcomeViewPresenter
import fi.selbenix.maggio.library.ui.editions.EditionOpenerFragment
import fi.selbenix.maggio.library.ui.editions.EditionOpeningInfo
import fi.selbenix.maggio.library.util.TemporaryObjectHolder

import kotlinx.coroutines.CoroutineScope

class NavigationCoordinator(
    private val privacyPolicyPresenter: PrivacyPolicyPresenterInterface?,
    private val welcomeViewPresenter: WelcomeViewPresenter?,
    private val signInViewPresenter: PurchaseFlowViewPresenter?,
    private val registerUserPresenter: PurchaseFlowViewPresenter?,
    private val paywallViewPresenter: PurchaseFlowViewPresenter?,
    private val iapPaywallViewPresenter: PurchaseFlowViewPresenter?,
    private val presenterFactory: PurchaseFlowViewPresenterFactory?,
    private val fragmentPresenter: FragmentPresenter,
    private val userProfile: UserProfile,
    private val oAuth2LoginManager: OAuth2LoginManager?,
    private val context: Context,
    private val scope: CoroutineScope,
) : PaywallViewPresenter {
    /**
     * Depends only on the regular paywall presenter; the IAP paywall presenter does not count.
     */
    val canDisplayPaywall: Boolean
        get() = paywallViewPresenter != null

    /**
     * Checks only the sign-in presenter and the OAuth2 manager; the config's authentication URL is
     * not consulted here.
     */
    val canDisplaySignIn: Boolean
        get() = signInViewPresenter != null || oAuth2LoginManager != null

    fun closeFragment(fragment: Fragment) = fragmentPresenter.closeFragment(fragment)

    fun closePushNotificationSettingsUI() = fragmentPresenter.popFragment()

    /**
     * The welcome presenter is only invalidated, while the four purchase-flow presenters are
     * disposed with true. Presenters created by showViewFromAsset are not held here, so they are
     * not disposed.
     */
    fun invalidate() {
        welcomeViewPresenter?.invalidate()
        signInViewPresenter?.dispose(true)
        registerUserPresenter?.dispose(true)
        paywallViewPresenter?.dispose(true)
        iapPaywallViewPresenter?.dispose(true)
    }

    fun openIssueBookmark(openingInfo: EditionOpeningInfo) {
        val fragment = EditionOpenerFragment.create(openingInfo)
        fragmentPresenter.presentFragmentAsOverlay(fragment, "EditionOpenerFragment")
    }

    fun openSettingsDevelopmentScreen() {
        val fragment = SettingsDevelopmentScreenFragment()
        fragmentPresenter.presentFragmentAsOverlay(fragment, "SettingsDevelopmentScreenFragment")
    }

    fun showIapPaywallView(params: Map<String, String>) {
        iapPaywallViewPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextDefault(params),
        )
    }

    /**
     * With no presenter the callback runs at once, synchronously. Otherwise the presenter decides
     * whether and when to call it.
     */
    fun showModalPrivacyPolicyFragmentIfNeeded(callback: () -> Unit) {
        if (privacyPolicyPresenter != null) {
            privacyPolicyPresenter.opportuneTimeToDisplayConsentDialog(callback)
        } else {
            callback()
        }
    }

    @JvmOverloads
    fun showModalRegisterUserView(params: Map<String, String>, articleContext: ArticleContext? = null) {
        val appConfig = userProfile.appConfig
        val url = appConfig?.registrationUrl

        // A configured registration URL takes precedence: the browser is opened and the in-app
        // register presenter is never used. The session type is stored under "OauthSessionType"
        // before launching, so it is available to code that reads it later. In this branch, params
        // and articleContext are not used.
        if (url != null) {
            TemporaryObjectHolder.save(
                "OauthSessionType",
                OauthSessionType.REGISTRATION,
            )
            CommonIntentLauncher.openUrl(url, context)
        } else {
            registerUserPresenter?.presentView(
                articleContext,
                PurchaseFlowViewPresenter.InjectionContextDefault(params),
            )
        }
    }

    @JvmOverloads
    fun showModalSignInView(
        params: Map<String, String>,
        articleContext: ArticleContext? = null,
    ) {
        // The map-only entry point passes no completable.
        showModalSignInView(PurchaseFlowViewPresenter.InjectionContextDefault(params), null, articleContext)
    }

    fun showModalSignInView(
        edition: Edition?,
        params: Map<String, String>,
        completable: RequestCompletable? = null,
        articleContext: ArticleContext? = null,
    ) {
        showModalSignInView(PurchaseFlowViewPresenter.InjectionContextEdition(edition, params), completable, articleContext)
    }

    /**
     * Precedence is: OAuth2 manager first, then the config's authenticationUrl, then the sign-in
     * presenter. For example, if both a manager and a URL exist, only login(context) runs.
     * injectionContext, completable and articleContext reach only the presenter branch, so the
     * first two paths never complete the completable.
     */
    private fun showModalSignInView(
        injectionContext: PurchaseFlowViewPresenter.InjectionContext,
        completable: RequestCompletable? = null,
        articleContext: ArticleContext? = null,
    ) {
        val appConfig = userProfile.appConfig
        val url = appConfig?.authenticationUrl

        if (oAuth2LoginManager != null) {
            oAuth2LoginManager.login(context)
        } else if (url != null) {
            TemporaryObjectHolder.save(
                "OauthSessionType",
                OauthSessionType.LOGIN,
            )
            CommonIntentLauncher.openUrl(url, context)
        } else {
            signInViewPresenter?.presentView(articleContext, injectionContext, completable)
        }
    }

    fun showModalWelcomeViewIfNeeded(callback: () -> Unit) {
        if (welcomeViewPresenter != null) {
            welcomeViewPresenter.opportuneTimeToDisplayWelcomeView(callback)
        } else {
            callback()
        }
    }

    /**
     * When no paywall presenter exists, nothing is shown and the completable is never called.
     */
    override fun showPaywallViewIfNeeded(edition: Edition, params: Map<String, String>, completable: RequestCompletable?) {
        paywallViewPresenter?.presentView(
            injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition, params),
            requestCompletable = completable,
        )
    }

    /**
     * Returns true only when the presenter matching the asset exists and was asked to present. A
     * null presenter makes let yield null, which the trailing ?: turns into false. For example,
     * SignInScreen with no sign-in presenter returns false without logging. Any other asset file
     * is logged and returns false.
     */
    fun showPaywallWithInitialAsset(edition: Edition?, assetPackHtmlFile: AssetPackHtmlFile): Boolean =
        when (assetPackHtmlFile) {
            AssetPackHtmlFile.PaywallScreen -> paywallViewPresenter?.let {
                it.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition))
                true
            }
            AssetPackHtmlFile.Register -> registerUserPresenter?.let {
                it.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition))
                true
            }
            AssetPackHtmlFile.SignInScreen -> signInViewPresenter?.let {
                it.presentView(injectionContext = PurchaseFlowViewPresenter.InjectionContextEdition(edition))
                true
            }
            else -> {
                Log.error("Unsupported asset pack html file: $assetPackHtmlFile")
                false
            }
        } ?: false

    fun showPrivacyPolicyFragment() {
        privacyPolicyPresenter?.showPrivacyPolicy()
    }

    fun showPushNotificationSettingsUI() {
        val fragment = PushNotificationSettingsFragment.newInstance()
        fragmentPresenter.presentFragmentAsOverlay(fragment, "push notification settings")
    }

    /**
     * Each call builds a new presenter from the factory, bound to this coordinator's coroutine
     * scope. If the factory is absent or returns null, nothing is shown.
     */
    fun showViewFromAsset(assetName: String) {
        val presenter = presenterFactory?.presenterFromAsset(
            assetName = assetName,
            scope = scope,
        )
        presenter?.presentView()
    }
}
