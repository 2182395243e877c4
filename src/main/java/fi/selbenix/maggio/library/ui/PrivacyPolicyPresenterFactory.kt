/*
 * Picks the privacy policy presenter that the library gets. An external presenter, once set,
 * always wins. Otherwise the app builds its own prompt presenter, which needs a prompt in the app
 * config, a PrivacyPolicyConsent and a UI context. The prompt presenter loads the asset pack page
 * into an MRAID web view, shows it through the CMP presentation helper, and tears it down when the
 * consent listener calls back.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import fi.selbenix.ads.MraidWebViewWrapper
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.PrivacyPolicyPresenterInterface
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent
import fi.selbenix.maggio.library.model.PrivacyPolicyPrompt
import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile
import fi.selbenix.maggio.library.util.toFileUrl
import fi.selbenix.maggio.reader.Maggio

/**
 * Hands the library the presenter of the privacy policy and its consent prompt: the external CMP's, when one is set
 * up, else the app's own prompt (an HTML page of the asset pack that reports the user's choice with
 * `richie.setConsent`).
 */
object PrivacyPolicyPresenterFactory {
    /**
     * Set by setPrivacyPolicyPresenter and kept for the process; it takes the place of the
     * built-in prompt.
     */
    private var externalPresenter: PrivacyPolicyPresenterInterface? = null

    fun setPrivacyPolicyPresenter(presenter: PrivacyPolicyPresenterInterface) {
        externalPresenter = presenter
    }

    /**
     * Returns null when any of the prompt, the consent or the UI context is missing.
     */
    fun privacyPolicyPresenter(presentationHelper: CmpPresentationHelper, appConfig: AppConfig?): PrivacyPolicyPresenterInterface? {
        externalPresenter?.let { return it }
        val prompt = appConfig?.privacyPolicyConfiguration?.privacyPolicyPrompt ?: return null
        // The safe cast also yields null when the consent object is some other implementation.
        val consent = Provider.async?.privacyPolicyConsent as? PrivacyPolicyConsent ?: return null
        val context = Provider.uiContext.value ?: return null
        return PrivacyPolicyPromptPresenter(context, presentationHelper, prompt, consent)
    }
}

/**
 * Shows the prompt page and reports closing through a per-call callback.
 */
private class PrivacyPolicyPromptPresenter(
    private val context: Context,
    private val presentationHelper: CmpPresentationHelper,
    private val prompt: PrivacyPolicyPrompt,
    private val consent: PrivacyPolicyConsent,
) : PrivacyPolicyPresenterInterface {
    // the library asks on creation and on each resume: one prompt at a time
    private var showing = false

    /**
     * Shows the prompt whatever the consent state, with nothing to run on close.
     */
    override fun showPrivacyPolicy() {
        present {}
    }

    /**
     * Without a pending consent choice, the callback runs at once and nothing is shown.
     */
    override fun opportuneTimeToDisplayConsentDialog(onSoftOptout: () -> Unit) {
        if (consent.needsConsentChoice) {
            present(onSoftOptout)
        } else {
            onSoftOptout()
        }
    }

    private fun present(onClose: () -> Unit) {
        // A call while a prompt is up is ignored, and its callback is never run.
        if (showing) return
        // A page missing from the asset pack is logged, and the callback still runs, so the caller
        // is not left waiting.
        val file = Provider.static.assetPackHtmlProvider.file(AssetPackHtmlFile.File(prompt.fileName))
        if (file == null) {
            Log.warn("Privacy policy prompt ${prompt.fileName} not in the asset pack")
            onClose()
            return
        }
        val wrapper = MraidWebViewWrapper(context, Maggio.getGlobalKeyValueStore(context), Provider.static.nativeRequestQueue)
        val webView = wrapper.webView
        webView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The closing callback clears showing, removes and disposes the web view, then runs
        // onClose.
        wrapper.setListener(MraidConsentListener(consent) {
            showing = false
            presentationHelper.removeView(webView)
            wrapper.dispose()
            onClose()
        })
        // The page is loaded as a file URL; showing is set only once the view is handed to the
        // helper.
        webView.loadUrl(file.toFileUrl())
        presentationHelper.showView(webView)
        showing = true
    }
}
