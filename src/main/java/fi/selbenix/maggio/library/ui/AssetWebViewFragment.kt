/*
 * Shows a named asset's content under a top bar. onCreateView inflates the top bar layout and
 * wires its back button to the shared fragment presenter. onViewCreated then asks the purchase
 * flow presenter factory to build a presenter from the asset name into the bar's content
 * container, and presents it. onDestroyView disposes that presenter and drops the binding, so each
 * new view gets a fresh presenter.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.standalone.databinding.MTopBarViewBinding

class AssetWebViewFragment : Fragment() {
    companion object {
        private const val KEY_ASSET_NAME = "asset_name"

        /**
         * The asset name goes into the arguments bundle rather than a field, because the system
         * recreates fragments through their no-argument constructor and restores only the
         * arguments.
         */
        fun create(assetName: String): AssetWebViewFragment {
            val fragment = AssetWebViewFragment()
            val bundle = Bundle().apply { putString(KEY_ASSET_NAME, assetName) }
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Set in onCreateView and cleared in onDestroyView; while it is null, onViewCreated returns
     * without presenting anything.
     */
    private var binding: MTopBarViewBinding? = null
    private var webPresenter: PurchaseFlowViewPresenter? = null
    /**
     * Built once per fragment instance and passed to every presenter this fragment creates, so it
     * outlives individual views.
     */
    private val mediaUploadHelper = WebViewMediaUploadHelper(this)
    private val userProfile = Provider.static.userProfile

    private val assetName: String?
        get() = arguments?.getString(KEY_ASSET_NAME)

    private val presenterFactory: PurchaseFlowViewPresenterFactory?
        get() = Provider.purchaseFlowViewPresenterFactory.value

    /**
     * Supplies empty creation extras, so view models made by this fragment's default factory get
     * none of the defaults, such as the arguments bundle.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val topBarBinding = MTopBarViewBinding.inflate(inflater, container, false)
        binding = topBarBinding

        val root = topBarBinding.root
        setupTopBarInView(
            view = root,
            topBarConfig = userProfile.appConfig?.topBarConfig,
            buttons = emptyList(),
            titleMode = TopBarTitleMode.Hidden,
            onBackButtonClick = {
                Provider.fragmentPresenter.last { presenter -> presenter?.popFragment() }
            }
        )
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The presenter is disposed before the reference is dropped, so it is never reused with a
        // destroyed container.
        webPresenter?.dispose(true)
        webPresenter = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing asset name, a missing binding or a null factory all leave webPresenter null,
        // and the content container stays empty.
        val assetName = assetName ?: return
        val contentContainer = binding?.mContentContainer ?: return
        // The scope is the view's lifecycle scope, so coroutines the presenter launches end with
        // this view, not with the fragment.
        webPresenter = presenterFactory?.presenterFromAsset(
            assetName = assetName,
            scope = viewLifecycleOwner.lifecycleScope,
            containerView = contentContainer,
            mediaUploadHelper = mediaUploadHelper,
        )
        webPresenter?.presentView()
    }
}
