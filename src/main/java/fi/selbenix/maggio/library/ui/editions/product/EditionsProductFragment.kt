/*
 * Hosts one product tab. It reads its product tags and position from the arguments and inflates
 * the binding. Once the view exists, it fetches the editions standalone asynchronously and builds
 * an EditionsProductController tied to the view lifecycle scope. Tab matching and scroll requests
 * are answered from that state. Both the controller and the binding are cleared in onDestroyView,
 * so a scroll-to-issue request reports false whenever no controller exists.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

public class EditionsProductFragment : Fragment(), TabConfigEquality, IssueViewDisplayer, ScrollableFragment {
    private val userProfile: UserProfile = Provider.static.userProfile
    private val localeContext: LocaleContext = Provider.static.localeContext

    private var productTags: List<String> = emptyList()

    private var binding: MFragmentEditionsProductBinding? = null
    override var position: Int = -1
        private set
    private var controller: EditionsProductController? = null

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    /**
     * Tags are compared as ordered lists: ["a","b"] does not match ["b","a"], and a tab without
     * product tags never matches.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val tabProductTags = tabConfiguration.productTags ?: return false
        return productTags == tabProductTags.toList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, the tags stay empty and position stays -1; a Bundle that lacks the
        // position key yields 0 instead.
        productTags = arguments?.getStringArray(KEY_PRODUCT_TAG)?.toList() ?: emptyList()
        position = arguments?.getInt(KEY_POSITION) ?: -1
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        binding = MFragmentEditionsProductBinding.inflate(inflater, container, false)
        return binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        controller = null
        binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val context = this.context ?: return
        val binding = this.binding ?: return
        val uiConfiguration = userProfile.getUIConfiguration()
        val libraryEditionsDisplayConfig = userProfile.appConfig?.libraryEditionsDisplayConfig

        val viewScope = viewLifecycleOwner.lifecycleScope
        // The controller is built only when the standalone result holds a value; if it does not,
        // no controller exists. Using the view lifecycle scope ends the controller's collectors
        // when the view is destroyed.
        viewScope.launch {
            Provider.editionsStandalone.single.valueResult().getOrNull()?.value?.let { standalone ->
                controller = EditionsProductController(
                    context = context,
                    editionsStandalone = standalone,
                    lifecycleScope = viewScope,
                    productTags = productTags,
                    binding = binding,
                    uiConfiguration = uiConfiguration,
                    libraryEditionsDisplayConfig = libraryEditionsDisplayConfig,
                    localeContext = localeContext,
                )
            }
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTopWithCollapsibleSections(binding?.mRecyclerView)
    }

    override fun scrollToDisplayIssue(uuid: String, completion: (Boolean) -> Unit) {
        // Reports false at once when the controller has not been built yet or has already been
        // cleared.
        val controller = this.controller ?: return completion(false)
        controller.scrollToId(uuid, completion)
    }

    public companion object {
        private const val KEY_PRODUCT_TAG = "productTag"
        private const val KEY_POSITION = "position"

        /**
         * Writes the same keys that onCreate reads back.
         */
        public fun newInstance(
            productTags: Array<String>,
            position: Int,
        ): EditionsProductFragment {
            return EditionsProductFragment().apply {
                arguments = Bundle().apply {
                    putStringArray(KEY_PRODUCT_TAG, productTags)
                    putInt(KEY_POSITION, position)
                }
            }
        }
    }
}
