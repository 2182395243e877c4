/*
 * Shows one news section below a top bar. onCreateView inflates the top-bar layout and reads the
 * section URL and navigation source that newInstance put in the arguments. It then sets up the top
 * bar, whose back action pops a fragment, and places a News3000Fragment for that URL's feed
 * configuration in the content container. The disposable returned by manageMiniplayer goes into a
 * bag that is cleared when the view is destroyed and disposed when the fragment is destroyed.
 */
package fi.selbenix.maggio.library.news

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.ui.manageMiniplayer
import fi.selbenix.maggio.library.ui.setupTopBarInView
import fi.selbenix.maggio.library.ui.titleModeFromNavigationSource
import fi.selbenix.maggio.library.ui.config.TopBarConfigKt
import io.reactivex.disposables.CompositeDisposable

class NewsSectionFragment : Fragment() {
    private lateinit var navigationSource: NavigationSource
    private val userProfile = Provider.static.userProfile
    private val disposeBag = CompositeDisposable()

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_top_bar_view, container, false)
        view.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        val bundle = requireArguments()
        // If the URL or the navigation source is missing, the bare layout with only its background
        // colour is returned, with no top bar and no content.
        val url = bundle.getString(URL_KEY) ?: return view
        // From API 33 the typed getParcelable is used. Older versions use the untyped call with a
        // safe cast, so a value of the wrong type becomes null and triggers the early return.
        navigationSource = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getParcelable(NAVIGATION_SOURCE_KEY, NavigationSource::class.java)
        } else {
            @Suppress("DEPRECATION")
            bundle.getParcelable<Parcelable>(NAVIGATION_SOURCE_KEY) as? NavigationSource
        } ?: return view

        val topBarConfig = userProfile.appConfig?.topBarConfig
        val sourceButtons = TopBarConfigKt.frontSectionButtons(topBarConfig)

        manageMiniplayer(setupTopBarInView(
            view,
            topBarConfig,
            sourceButtons,
            titleModeFromNavigationSource(navigationSource, topBarConfig?.titleConfig),
        ) {
            // The back action calls popFragment on the value that last passes to the lambda, and
            // does nothing when that value is null.
            Provider.fragmentPresenter.last { it?.popFragment() }
        }).disposeIn(disposeBag)

        // If the app config, its news config or a client configuration for this URL is null, no
        // child fragment is added and the container stays empty.
        userProfile.appConfig
            ?.newsConfig
            ?.newsFeedClientConfiguration(url)
            ?.let { configuration ->
                val fragment = News3000Fragment.newInstance(
                    -1,
                    configuration,
                    configuration.url,
                    configuration.url,
                    true,
                )

                childFragmentManager.commit {
                    replace(R.id.m_content_container, fragment)
                }
            }

        return view
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Clearing disposes the current subscriptions but keeps the bag usable for a view created
        // later. dispose in onDestroy also makes the bag dispose anything added after it.
        disposeBag.clear()
        super.onDestroyView()
    }

    companion object {
        const val NAVIGATION_SOURCE_KEY = "NAVIGATION_SOURCE_KEY"
        const val URL_KEY = "url"

        fun newInstance(sectionUrl: String, navigationSource: NavigationSource): NewsSectionFragment {
            return NewsSectionFragment().apply {
                arguments = Bundle().apply {
                    putString(URL_KEY, sectionUrl)
                    putParcelable(NAVIGATION_SOURCE_KEY, navigationSource)
                }
            }
        }
    }
}
