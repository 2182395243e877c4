/*
 * Builds the settings screen. onCreateView inflates the layout, labels the close button, and
 * styles the optional toolbar from the arguments that newInstance writes. It then waits for five
 * asynchronously provided services before creating a SettingsViewController and installing it as
 * the list adapter, so the list has no adapter until all five arrive. The binding, controller and
 * subscription last only as long as the fragment's view, and onDestroyView releases them.
 */
package fi.selbenix.maggio.library.ui

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentSettingsPageBinding
import fi.selbenix.maggio.library.util.LocaleContext
import io.reactivex.disposables.CompositeDisposable

class SettingsPageFragment : Fragment(), ScrollableFragment {
    private val localeContext: LocaleContext = Provider.static.localeContext
    private val userProfile: UserProfile = Provider.static.userProfile
    /**
     * Holds the zip subscription. clear() rather than dispose() lets the same bag take a new
     * subscription if the view is created again.
     */
    private val disposeBag = CompositeDisposable()

    /**
     * Set only at the end of onCreateView and nulled in onDestroyView, so callers such as
     * resetScroll find null whenever no view exists.
     */
    private var binding: MFragmentSettingsPageBinding? = null
    private var controller: SettingsViewController? = null

    /**
     * View models made through this fragment's default factory get no creation extras, such as the
     * arguments bundle, instead of the fragment defaults.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager adds the returned root to the
        // container itself.
        val binding = MFragmentSettingsPageBinding.inflate(inflater, container, false)
        val localContext = requireContext()

        val closeButton = binding.settingsCloseButton
        val settingsToolbar = binding.settingsToolbar

        binding.root.setBackgroundColor(ContextCompat.getColor(localContext, R.color.m_library_background))
        closeButton.text = localeContext.getString(R.string.ui_close_button)
        closeButton.setOnClickListener {
            Provider.fragmentPresenter.last { it?.popFragment() }
        }

        // Arguments are null when the fragment is built without newInstance; then the toolbar
        // keeps its layout visibility and colors.
        arguments?.let { args ->
            if (args.getBoolean(SHOW_TOOLBAR_KEY)) {
                settingsToolbar.visibility = View.VISIBLE
            }

            // From API 33 the typed getParcelable is used; older versions read an untyped
            // Parcelable and cast it, so a value of another type becomes null.
            @Suppress("DEPRECATION")
            val toolBarColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable(TOOLBAR_COLOR_KEY, ColorGroup::class.java)
            } else {
                args.getParcelable<Parcelable>(TOOLBAR_COLOR_KEY) as? ColorGroup
            }

            @Suppress("DEPRECATION")
            val toolBarTextColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
            } else {
                args.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
            }

            // Colors are applied only when both groups are present; newInstance always stores
            // both, using defaults in the no-argument form.
            if (toolBarColor != null && toolBarTextColor != null) {
                settingsToolbar.setBackgroundColor(toolBarColor.colorForCurrentTheme(localContext))
                closeButton.setTextColor(toolBarTextColor.colorForCurrentTheme(localContext))
            }
        }

        // The controller is built only after all five singles emit; each tuple element is
        // destructured in the order listed here.
        Singles.zipToTuple(
            Provider.asyncOptionalSingle { settingsNewsCache },
            Provider.asyncSingle { loginStateProvider },
            Provider.navigationCoordinator.single,
            Provider.universalLinkOpener.single,
            Provider.iapRestorer.single
        ).subscribeBy(
            onSuccess = { (settingsNewsCache, loginStateProvider, navigationCoordinator, universalLinkOpener, iapRestorer) ->
                val mainActivity = requireActivity()
                controller = SettingsViewController(
                    binding = binding,
                    context = mainActivity,
                    localeContext = localeContext,
                    userProfile = userProfile,
                    inflater = inflater,
                    coroutineScope = viewLifecycleOwner.lifecycleScope,
                    settingsNewsCache = settingsNewsCache.value,
                    loginStateProvider = loginStateProvider,
                    interactor = SettingsPageInteractor(
                        activity = requireActivity(),
                        settingsNewsCache = settingsNewsCache.value,
                        localeContext = localeContext,
                        navigationCoordinator = navigationCoordinator,
                        universalLinkOpener = universalLinkOpener,
                        iapRestorer = iapRestorer
                    )
                )
                binding.settingsRecyclerView.apply {
                    // A null animator turns off item change animations in the list.
                    itemAnimator = null
                    layoutManager = LinearLayoutManager(localContext)
                    adapter = controller
                }
            }
        ).disposeIn(disposeBag)

        // The callback above uses the local binding, so it works even if the zip emits before this
        // field is assigned.
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        // The controller is cleaned up before references are dropped; clearing the bag also stops
        // a zip that is still pending, so no controller is built for a view that has been
        // destroyed.
        controller?.onDestroy()
        controller = null
        binding = null
        disposeBag.clear()
        super.onDestroyView()
    }

    override fun resetScroll() {
        binding?.settingsRecyclerView?.scrollTo(0, 0)
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (isVisibleToUser) {
            SettingsPageAnalyticsHelper.onUserOpenedSettings()
        }
    }

    companion object {
        /**
         * Bundle keys written by newInstance and read back in onCreateView.
         */
        const val SHOW_TOOLBAR_KEY = "SHOW_TOOLBAR_KEY"
        const val TOOLBAR_COLOR_KEY = "TOOLBAR_COLOR_KEY"
        const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"

        /**
         * Toolbar stays hidden, with the default background and foreground color groups.
         */
        fun newInstance(): SettingsPageFragment =
            newInstance(false, ColorGroup.defaultBackground, ColorGroup.defaultForeground)

        fun newInstance(
            showToolbar: Boolean,
            toolBarColor: ColorGroup,
            toolBarTintColor: ColorGroup
        ): SettingsPageFragment {
            val arguments = Bundle()
            arguments.putBoolean(SHOW_TOOLBAR_KEY, showToolbar)
            arguments.putParcelable(TOOLBAR_COLOR_KEY, toolBarColor)
            arguments.putParcelable(TOOLBAR_TINT_COLOR_KEY, toolBarTintColor)

            // Arguments are attached before the fragment is returned, so they are in place when
            // onCreateView reads them.
            return SettingsPageFragment().also { it.arguments = arguments }
        }
    }
}
