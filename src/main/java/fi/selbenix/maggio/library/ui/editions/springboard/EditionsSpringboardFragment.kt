/*
 * Shows one springboard tab of editions. newInstance packs a config, a tab list and a position
 * into the fragment's arguments, and onCreate reads them back. onViewCreated then builds an
 * EditionsSpringboardController once the standalone editions value arrives. The binding and
 * controller exist only between view creation and onDestroyView, so configuration changes and
 * scroll resets reach the view only while it exists.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

class EditionsSpringboardFragment :
    Fragment(),
    TabConfigEquality,
    ScrollableFragment {
    private var springboardTabs: List<SpringboardTab>? = null
    private var springboardConfig: SpringboardConfig? = null

    private var controller: EditionsSpringboardController? = null
    private var binding: FragmentEditionsSpringboardBinding? = null
    private var tabPosition: Int = 0

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override val position: Int
        get() = tabPosition

    /**
     * This is list equality, so order and duplicates count: identifiers [a, b] match productTags
     * [a, b] but not [b, a]. Before onCreate has set the tabs, or when the configuration has no
     * springboard tags, the result is false.
     */
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        if (springboardTabs != null) {
            return springboardTabs!!.map { it.identifier } == tabConfiguration.springboardConfig?.productTags
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        springboardConfig = arguments?.let {
            // From API 33 the typed getSerializable overload is used. Older versions use the
            // untyped call with a safe cast, so a missing or mistyped value becomes null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializable(
                ARG_SPRINGBOARD_CONFIG,
                SpringboardConfig::class.java
            ) else it.getSerializable(ARG_SPRINGBOARD_CONFIG) as? SpringboardConfig
        }

        // The tab list is stored wrapped in SpringboardTabsInfo, as newInstance writes it, and is
        // unwrapped through productTags.
        springboardTabs = arguments?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) it.getSerializable(
                ARG_SPRINGBOARD_TABS,
                SpringboardTabsInfo::class.java
            ) else it.getSerializable(ARG_SPRINGBOARD_TABS) as? SpringboardTabsInfo
        }?.productTags

        // With no arguments the position falls back to 0.
        tabPosition = arguments?.getInt(ARG_POSITION) ?: 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentEditionsSpringboardBinding.inflate(inflater, container, false)
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both are cleared because they hold view references. Later configuration changes then
        // skip the controller through the null-safe call.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If any input is missing, no controller is built and the tab shows only the inflated
        // layout.
        val context = this.context ?: return
        val springboardConfig = this.springboardConfig ?: return
        val springboardTabs = this.springboardTabs ?: return
        val binding = this.binding ?: return

        // This coroutine is scoped to the view lifecycle, so it is cancelled when the view is
        // destroyed. A failed or empty editions result leaves controller null.
        viewLifecycleOwner.lifecycleScope.launch {
            Provider.editionsStandalone.single
                .valueResult().getOrNull()?.value?.let { editions ->
                    controller = EditionsSpringboardController(
                        context = context,
                        springboardConfig = springboardConfig,
                        springboardTabs = springboardTabs,
                        editionsStandalone = editions,
                        binding = binding,
                        scope = viewLifecycleOwner.lifecycleScope,
                    )
                }
        }
    }

    override fun resetScroll() {
        // When there is no view, binding is null and null is passed on.
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }

    companion object {
        private const val ARG_SPRINGBOARD_CONFIG = "config"
        private const val ARG_SPRINGBOARD_TABS = "springboard_tabs"
        private const val ARG_POSITION = "position"

        /**
         * The argument keys written here must match the ones read in onCreate, or the fragment
         * shows nothing.
         */
        @JvmStatic
        fun newInstance(
            config: SpringboardConfig,
            products: List<SpringboardTab>,
            position: Int,
        ): EditionsSpringboardFragment {
            return EditionsSpringboardFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_SPRINGBOARD_CONFIG, config)
                    putSerializable(
                        ARG_SPRINGBOARD_TABS,
                        SpringboardTabsInfo(products)
                    )
                    putInt(ARG_POSITION, position)
                }
            }
        }
    }
}
