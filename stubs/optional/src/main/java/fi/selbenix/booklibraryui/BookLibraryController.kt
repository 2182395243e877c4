// Compile-only stand-in for the maker's optional module that this repository does not hold: only the signatures
// that the app calls. It is left out of the classpath the app and its tests run with (see pom.xml), so that
// fi.selbenix.maggio.library.Dependencies finds the module absent, as in an app built without it.
// Types of the app that are not always in the build stand as Any here.

package fi.selbenix.booklibraryui

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.library.EditionsBooksContext
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.IntSize
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Observable

class BookLibraryController(
    context: Context,
    adManager: Any,
    libraryProvider: TokenProvider,
    editionsContext: EditionsBooksContext?,
    bookOpening: BookOpening?,
    readingListHost: ReadingListHost?,
    articleOpener: ArticleOpener?,
    libraryNavigationDelegate: LibraryNavigationDelegate?,
    bookCoverOverlayProvider: BookCoverOverlayProvider?,
    categoryListIconProvider: CategoryListIconProvider?,
    bindingOverrideAdapterFactory: BindingOverrideAdapterFactory?,
    fonts: DataBindingValueProvider.Fonts?,
    colors: DataBindingValueProvider.Colors?,
    authentication: Any?,
    analyticsEventListener: BooksAnalyticsEventListener?,
) {
    var isLibraryVisible: Boolean = throw UnsupportedOperationException()

    val audioPlayerGateway: AudioPlayerGateway? = throw UnsupportedOperationException()

    fun start(): Unit = throw UnsupportedOperationException()

    fun updateTokenProvider(tokenProvider: TokenProvider): Unit = throw UnsupportedOperationException()

    fun updateColorsAndFonts(): Unit = throw UnsupportedOperationException()

    fun resetUserState(): Unit = throw UnsupportedOperationException()

    fun handleBackPressed(): Boolean = throw UnsupportedOperationException()

    fun onDestroyView(activity: Activity): Unit = throw UnsupportedOperationException()

    fun showLibraryInView(
        activity: Activity,
        container: ViewGroup,
        fragmentManager: FragmentManager,
        tabs: List<Tab>,
        selectedTab: Tab,
        libraryUiConfiguration: BookLibraryUiConfiguration,
        actionBarProvider: ActionBarProvider,
    ): Unit = throw UnsupportedOperationException()

    interface AudioPlayerGateway {
        val state: Observable<MiniplayerController.PlaybackState>
    }
}

enum class Tab {
    FEATURED,
}

class BookLibraryUiConfiguration(
    useBackgroundCover: Boolean?,
    defaultCoverSize: IntSize?,
)

interface ActionBarProvider {
    val actionBarView: android.view.View

    val onButtonClicked: Observable<ButtonClick>

    sealed class ButtonClick {
        object Back : ButtonClick()
    }
}

interface BookOpening

interface ArticleOpener

interface LibraryNavigationDelegate

interface BookCoverOverlayProvider

interface CategoryListIconProvider

interface BindingOverrideAdapterFactory
