/*
 * Holds process-wide slots for shared services that other code fills and reads. Long-lived
 * services such as the ad manager, Cronet engine and Picasso sit in single wrappers, while
 * activity-bound objects such as the UI context, presenters and coroutine scope sit in
 * activity-lifecycle wrappers. The static provider is a lateinit property read directly, whereas
 * async is mirrored into asyncWrapper by its setter. The two helper functions build a Single from
 * asyncWrapper through nonNullSingle and map the held AsyncProvider through a caller's block.
 */
package fi.selbenix.maggio.library

import android.content.Context

import fi.selbenix.ads.AdManager
import fi.selbenix.booklibraryui.BookLibraryController
import fi.selbenix.common.Optional
import fi.selbenix.common.promise.ProviderActivityLifecycleCurrentValueWrapper
import fi.selbenix.common.promise.ProviderCurrentValueWrapper
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.promise.nonNullSingle
import fi.selbenix.maggio.library.billing.operations.IapRestorer
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.news.NewsArticleOpenerFactory
import fi.selbenix.maggio.library.news.cache.NewsCache
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenterFactory
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.LibraryViewController
import fi.selbenix.maggio.library.ui.NavigationCoordinator
import fi.selbenix.maggio.library.util.IUniversalLinkOpener
import fi.selbenix.maggio.library.util.PicassoProvider
import io.reactivex.Single

import kotlinx.coroutines.CoroutineScope

import org.chromium.net.CronetEngine

public object Provider {
    public val adManager: ProviderSingleWrapper<AdManager> = ProviderSingleWrapper<AdManager>()

    public val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone> =
        ProviderSingleOptionalWrapper<EditionsStandalone>()

    public val bookLibraryController: ProviderSingleOptionalWrapper<BookLibraryController> =
        ProviderSingleOptionalWrapper<BookLibraryController>()

    public val sharedCronetEngine: ProviderSingleWrapper<CronetEngine> =
        ProviderSingleWrapper<CronetEngine>()

    public val picasso: ProviderSingleWrapper<PicassoProvider> =
        ProviderSingleWrapper<PicassoProvider>()

    /**
     * Internal, so only code in the same module can reach the news cache slot.
     */
    internal val newsCache: ProviderSingleOptionalWrapper<NewsCache> =
        ProviderSingleOptionalWrapper<NewsCache>()

    public val activityScope: ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope> =
        ProviderActivityLifecycleCurrentValueWrapper<CoroutineScope>()

    public val
    newsArticleOpenerFactory:
    ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory> =
        ProviderActivityLifecycleCurrentValueWrapper<NewsArticleOpenerFactory>()

    public val universalLinkOpener:
    ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener> =
        ProviderActivityLifecycleCurrentValueWrapper<IUniversalLinkOpener>()

    public val fragmentPresenter: ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter> =
        ProviderActivityLifecycleCurrentValueWrapper<FragmentPresenter>()

    public val
    purchaseFlowViewPresenterFactory:
    ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory> =
        ProviderActivityLifecycleCurrentValueWrapper<PurchaseFlowViewPresenterFactory>()

    public val libraryViewController:
    ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController> =
        ProviderActivityLifecycleCurrentValueWrapper<LibraryViewController>()

    public val
    navigationCoordinator:
    ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator> =
        ProviderActivityLifecycleCurrentValueWrapper<NavigationCoordinator>()

    public val uiContext: ProviderActivityLifecycleCurrentValueWrapper<Context> =
        ProviderActivityLifecycleCurrentValueWrapper<Context>()

    public val iapRestorer: ProviderActivityLifecycleCurrentValueWrapper<IapRestorer> =
        ProviderActivityLifecycleCurrentValueWrapper<IapRestorer>()

    /**
     * Kept in step with async by that property's setter, so new values should be assigned to async
     * rather than pushed here directly.
     */
    public val asyncWrapper: ProviderCurrentValueWrapper<Optional<AsyncProvider>> =
        ProviderCurrentValueWrapper<Optional<AsyncProvider>>()

    /**
     * Reading this before it is assigned throws UninitializedPropertyAccessException, so setup
     * must assign it before any caller reads it.
     */
    public lateinit var static: StaticProvider

    /**
     * Starts null; assigning null again pushes Optional(null) into asyncWrapper, so subscribers
     * see the provider go away as well as arrive.
     */
    public var async: AsyncProvider? = null
        set(value) {
            // The backing field is written before the update, so code reacting to asyncWrapper and
            // then reading async sees the new value.
            field = value
            this.asyncWrapper.update(Optional(value))
        }

    /**
     * Wrapping the block's result in Optional lets a null result travel through the Single, since
     * RxJava does not allow null from map; the !! throws inside the Single if the emitted provider
     * is null.
     */
    public fun <T : Any?> asyncOptionalSingle(block: AsyncProvider.() -> T):
            Single<Optional<T>> = this.asyncWrapper.nonNullSingle().map { Optional(block(it!!)) }

    /**
     * Unlike asyncOptionalSingle, a null result from the block makes this Single fail, because
     * RxJava rejects null returned from map.
     */
    public fun <T : Any?> asyncSingle(block: AsyncProvider.() -> T): Single<T> =
        this.asyncWrapper.nonNullSingle().map { block(it!!) }
}
