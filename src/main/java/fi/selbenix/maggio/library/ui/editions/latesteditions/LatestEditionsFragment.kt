/*
 * Shows a tab of the latest editions. newInstance stores a config and tab position in the fragment
 * arguments, and onCreate reads them back. onCreateView inflates the binding. onViewCreated then
 * waits for the editions standalone and, when one is present, builds a LatestEditionsController
 * from the context, config, binding and a coroutine scope. Binding and controller are cleared in
 * onDestroyView, so they live only as long as the view.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.Optional
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.Single

class LatestEditionsFragment : Fragment(), ScrollableFragment, TabConfigEquality {
    private val localeContext: LocaleContext = Provider.static.localeContext
    private val userProfile: UserProfile = Provider.static.userProfile

    private var binding: FragmentLatestEditionsBinding? = null
    private var config: LatestEditionsFragmentConfig? = null
    private var controller: LatestEditionsController? = null

    /**
     * Stays 0 until onCreate runs. onCreate sets it to -1 if the arguments hold no position.
     */
    override var position: Int = 0
        private set

    /**
     * View models made through the default factory get empty creation extras, so they receive none
     * of the fragment's arguments.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    // A tab belongs to this fragment when it is configured with main product tags.
    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        return tabConfiguration.mainProductTags != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = requireArguments()
        position = arguments.getInt(KEY_POSITION, -1)
        // API 33 and above use the typed lookup. Older versions cast the untyped result, so a
        // value of the wrong type gives a null config and, later, no controller.
        config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(KEY_CONFIG, LatestEditionsFragmentConfig::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments.getParcelable<Parcelable>(KEY_CONFIG) as? LatestEditionsFragmentConfig
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentLatestEditionsBinding.inflate(inflater, container, false)
        // Not null here because it was assigned on the line above.
        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The controller holds this binding, so both are dropped together and nothing keeps the
        // destroyed views.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If any of these is missing, the view stays empty and no controller is made.
        val context = context ?: return
        val config = config ?: return
        val binding = binding ?: return

        // The coroutine runs in the view's lifecycle scope. The block's receiver scope is handed
        // to the controller as its scope.
        viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
            val single: Single<Optional<EditionsStandalone>> = Provider.editionsStandalone.single
            // A failed single or an empty Optional both give null, and then no controller is
            // created.
            val maybeEditions = single.valueResult().getOrNull()?.value
            if (maybeEditions != null) {
                this@LatestEditionsFragment.controller = LatestEditionsController(
                    context = context,
                    colorsConfig = userProfile.getUIConfiguration().getColorsConfiguration(),
                    binding = binding,
                    config = config,
                    editionsStandalone = maybeEditions,
                    scope = this@launchWithOuterScope,
                    localeContext = localeContext,
                )
            }
        }
    }

    override fun resetScroll() {
        // Scrolls by the negative of the current offsets. For example, at (0, 300) it scrolls by
        // (0, -300) and returns to the origin.
        binding?.mLatestIssuesScrollView?.let { scrollView ->
            scrollView.smoothScrollBy(0 - scrollView.scrollX, 0 - scrollView.scrollY)
        }
    }

    companion object {
        private const val KEY_CONFIG = "config"
        private const val KEY_POSITION = "position"

        @JvmStatic
        fun newInstance(
            config: LatestEditionsFragmentConfig,
            position: Int
        ): LatestEditionsFragment {
            // Arguments are kept when the fragment is recreated, which lets onCreate restore
            // config and position.
            return LatestEditionsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(KEY_CONFIG, config)
                    putInt(KEY_POSITION, position)
                }
            }
        }
    }
}
