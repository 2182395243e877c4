/*
 * Richie is one process-wide entry point: start builds a single SdkFactory, and every later call
 * reads it to produce an AdManager, Editions or BookLibraryController. Each product has a callback
 * form and a suspend form. If start has not run, the callback forms log an error and pass null to
 * completion at once, while the suspend forms throw IllegalStateException. start must come first,
 * and a repeated start is ignored with a warning.
 */
package fi.selbenix

import android.annotation.SuppressLint
import android.content.Context
import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.ArticleOpener
import fi.selbenix.booklibraryui.BindingOverrideAdapterFactory
import fi.selbenix.booklibraryui.BookCoverOverlayProvider
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.booklibraryui.BookOpening
import fi.selbenix.booklibraryui.CategoryListIconProvider
import fi.selbenix.booklibraryui.LibraryNavigationDelegate
import fi.selbenix.booklibraryui.analytics.BooksAnalyticsEventListener
import fi.selbenix.booklibraryui.binding.DataBindingValueProvider
import fi.selbenix.booklibraryui.model.ReadingListHost
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration

public object Richie {
    /**
     * SuppressLint turns off the static-field-leak lint check for this field, which holds a
     * factory built from a Context. It is null until start runs and nothing here clears it, so one
     * factory serves every later call.
     */
    @SuppressLint("StaticFieldLeak")
    private var factory: SdkFactory? = null;

    /**
     * Only the first call builds the factory. Later calls keep the existing one even if they pass
     * a different identifier, context or storage option, and only log a warning.
     */
    public fun start(applicationIdentifier: String, context: Context, storageLocation: StorageOption = StorageOption.INTERNAL) {
        if (factory != null) {
            Log.warn { "The factory has already been started." }
            return
        }

        factory = SdkFactory(applicationIdentifier, context, storageLocation)
    }

    public fun ads(completion: (AdManager?) -> Unit) {
        // The property is copied into a local val because Kotlin cannot smart-cast a mutable
        // property after the null check. The launched coroutine then uses the factory that was
        // present when the call was made.
        val currentFactory = factory
        if (currentFactory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            // This runs synchronously on the caller's thread, before any coroutine is launched.
            completion(null)
            return
        }

        // On the normal path, completion runs inside a coroutine launched on Scopes.main, so it is
        // called after ads has already returned.
        Scopes.main.launchWithOuterScope {
            val ads =
                try {
                    currentFactory.adManager()
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
            completion(ads)
        }
    }

    /**
     * This throws IllegalStateException with the same message in two cases: when start has not
     * run, and when adManager returns null. Exceptions thrown by adManager itself pass through to
     * the caller.
     */
    public suspend fun ads(): AdManager {
        val currentFactory = factory
        check(currentFactory != null) { "Call 'start' before calling any other methods." }

        return currentFactory.adManager()
            ?: error("Call 'start' before calling any other methods.")
    }

    public fun editions(
        tokenProvider: TokenProvider,
        listener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        completion: (Editions?) -> Unit,
    ) {
        val currentFactory = factory
        if (currentFactory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion(null)
            return
        }

        // Unlike ads and books, the coroutine body here is a RichieEditionsClosure. It receives
        // the completion, the factory captured above, and all three arguments, so producing and
        // delivering the Editions happens inside that closure.
        Scopes.main.launchWithOuterScope(
            RichieEditionsClosure(completion, currentFactory, tokenProvider, listener, configuration)
        )
    }

    public suspend fun editions(
        tokenProvider: TokenProvider,
        listener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
    ): Editions {
        val currentFactory = factory
        check(currentFactory != null) { "Call 'start' before calling any other methods." }

        // A null from the factory becomes IllegalStateException through error, with the same
        // message as the check above.
        return currentFactory.editions(tokenProvider, listener, configuration)
            ?: error("Call 'start' before calling any other methods.")
    }

    /**
     * The arguments are forwarded one for one, under the factory's own parameter names; for
     * example bookOpening becomes opening and adapterBindingOverrideFactory becomes
     * bindingOverrideAdapterFactory. This form has no booksAnalyticsEventListener parameter, so
     * analyticsEventListener is left out of the factory call below.
     */
    public fun books(
        tokenProvider: TokenProvider,
        listener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        readingListHost: ReadingListHost? = null,
        articleOpener: ArticleOpener? = null,
        libraryNavigationDelegate: LibraryNavigationDelegate? = null,
        bookCoverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        adapterBindingOverrideFactory: BindingOverrideAdapterFactory? = null,
        dataBindingFonts: DataBindingValueProvider.Fonts? = null,
        dataBindingColors: DataBindingValueProvider.Colors? = null,
        completion: (BookLibraryController?) -> Unit,
    ) {
        val currentFactory = factory
        if (currentFactory == null) {
            Log.error { "Call 'start' before calling any other methods." }
            completion(null)
            return
        }

        Scopes.main.launchWithOuterScope {
            val books =
                try {
                    currentFactory.books(
                        tokenProvider = tokenProvider,
                        analyticsListener = listener,
                        configuration = configuration,
                        opening = bookOpening,
                        readingListHost = readingListHost,
                        articleOpener = articleOpener,
                        libraryNavigationDelegate = libraryNavigationDelegate,
                        bookCoverOverlayProvider = bookCoverOverlayProvider,
                        categoryListIconProvider = categoryListIconProvider,
                        bindingOverrideAdapterFactory = adapterBindingOverrideFactory,
                        fonts = dataBindingFonts,
                        colors = dataBindingColors,
                    )
                } catch (e: Throwable) {
                    Log.warn(e)
                    null
                }
            completion(books)
        }
    }

    /**
     * This is the only entry point that accepts a BooksAnalyticsEventListener, which it passes on
     * as analyticsEventListener.
     */
    public suspend fun books(
        tokenProvider: TokenProvider,
        listener: AnalyticsListener? = null,
        configuration: EditionsConfiguration = EditionsConfiguration(),
        bookOpening: BookOpening? = null,
        readingListHost: ReadingListHost? = null,
        articleOpener: ArticleOpener? = null,
        libraryNavigationDelegate: LibraryNavigationDelegate? = null,
        bookCoverOverlayProvider: BookCoverOverlayProvider? = null,
        categoryListIconProvider: CategoryListIconProvider? = null,
        adapterBindingOverrideFactory: BindingOverrideAdapterFactory? = null,
        dataBindingFonts: DataBindingValueProvider.Fonts? = null,
        dataBindingColors: DataBindingValueProvider.Colors? = null,
        booksAnalyticsEventListener: BooksAnalyticsEventListener? = null,
    ): BookLibraryController {
        val currentFactory = factory
        check(currentFactory != null) { "Call 'start' before calling any other methods." }

        return currentFactory.books(
            tokenProvider = tokenProvider,
            analyticsListener = listener,
            configuration = configuration,
            opening = bookOpening,
            readingListHost = readingListHost,
            articleOpener = articleOpener,
            libraryNavigationDelegate = libraryNavigationDelegate,
            bookCoverOverlayProvider = bookCoverOverlayProvider,
            categoryListIconProvider = categoryListIconProvider,
            bindingOverrideAdapterFactory = adapterBindingOverrideFactory,
            fonts = dataBindingFonts,
            colors = dataBindingColors,
            analyticsEventListener = booksAnalyticsEventListener,
        ) ?: error("Call 'start' before calling any other methods.")
    }
}
