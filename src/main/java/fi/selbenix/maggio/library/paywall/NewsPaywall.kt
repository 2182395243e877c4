/*
 * Decides whether a news article can be read (free, through the user's entitlements, through a
 * metered free-article quota, or not at all) and tells weakly held listeners when that answer may
 * have changed. accessStateForArticle fetches the full feed article, switches to the UI scheduler
 * and maps it through accessState, which checks the provider's JWT and current entitlements and
 * then the meter. requestMeteredAccessToArticle uses up one free article when the state allows it
 * and then notifies article listeners and state listeners. JWT updates, meter period changes and
 * debug resets trigger the same notifications, and all subscriptions go into the shared
 * disposeBag.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.NormalClock
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.entitlements.Jwt
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.NewsArticleIdentification
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import java.util.Date

class NewsPaywall(
    val meter: NewsPaywallMeter,
    private val fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
    private val entitlementsProvider: EntitlementsProvider,
    private val disposeBag: CompositeDisposable
) {
    /**
     * Listeners are kept per article identification and held through WeakReference, so collected
     * listeners are skipped when notified. Their references and keys stay in the map.
     */
    private val articleListeners = LinkedHashMap<NewsArticleIdentification, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>>()
    private val stateListeners = LinkedHashSet<WeakReference<NewsPaywallStateListener>>()

    val numberOfFreeArticlesForPeriod get() = meter.freeArticlesPerPeriod
    val numberOfUsedFreeArticles get() = meter.numberOfUsedFreeArticles()
    val getAccessText get() = meter.getAccessText
    fun getRemainingFreeArticlesStateText() = meter.remainingFreeArticlesStateText;

    fun paymeterConsumedByArticle(article: NewsArticle): Boolean = meter.hasAccessTo(article.publisherId)

    fun addStateListener(listener: NewsPaywallStateListener) {
        stateListeners += WeakReference(listener)
    }

    fun removeStateListener(listener: NewsPaywallStateListener) {
        // Matches by equality of the referent. References whose listener has already been
        // collected return null, so they are not matched and stay in the set.
        stateListeners.removeAll { it.get() == listener }
    }

    fun addArticleListener(listener: NewsPaywallArticleAccessStateListener, article: NewsArticleIdentification) {
        // A WeakReference compares by identity, so adding the same listener twice for one article
        // stores two references and notifies it twice.
        val listeners = articleListeners[article] ?: LinkedHashSet()
        listeners.add(WeakReference(listener))
        articleListeners[article] = listeners
    }

    fun requestMeteredAccessToArticle(article: NewsArticle) {
         // The state is recomputed asynchronously, and only CanBeAccessedViaMeteredPaywall charges
         // the meter. Every other state is a no-op.
         accessStateForArticle(article).subscribeBy {
            when (it) {
                is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                    // The quota can fill up between the request and this callback, so it is
                    // checked again before a free article is used.
                    if (meter.areAllFreeArticlesUsed) {
                        Log.debug("Trying to get request access for article when metered paywall is full: $article")
                        return@subscribeBy
                    }

                    meter.useFreeArticle(article.publisherId)
                    if (meter.areAllFreeArticlesUsed) {
                        // If this was the last free article we will need to notify
                        // all listeners because the state of all others changes as well.
                        notifyAllListenersOfChangedArticleStates()
                    } else {
                        notifyDidChangeAccessState(NewsArticleIdentification(article))
                    }
                    // State listeners are told after article listeners whenever a free article was
                    // used.
                    notifyAllStateListenersDidChangeState()
                }
                is NewsArticleAccessState.MeteredPaywallNeedsEntitlements -> {
                }
                is NewsArticleAccessState.MeteredPaywallFull -> {
                }
                is NewsArticleAccessState.HasAccess -> {
                }
                is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay -> {
                }
                is NewsArticleAccessState.NeedsPremiumAccess -> {
                }
                is NewsArticleAccessState.Unknown -> {
                }
                is NewsArticleAccessState.NoAccess -> {
                }
            }
        }.disposeIn(disposeBag)
    }

    /**
     * Only the mapping and downstream subscribers run on UiScheduler, so accessState, its meter
     * reads and the notifications in requestMeteredAccessToArticle all run there.
     */
    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> =
        fullArticleProvider(article).observeOn(UiScheduler.scheduler).map { accessState(it) }

    /**
     * A null article gives "unknown" at once, without calling fullArticleProvider.
     */
    fun accessHtmlContextStateForArticle(article: NewsArticle?): Single<String> {
        if (article == null) {
            return Single.just("unknown")
        }
        return accessStateForArticle(article).map { accessHtmlContextStateWithAccessState(it) }
    }

    init {
        // Any JWT emission can change entitlements, so every registered article is re-announced,
        // and then every state listener.
        entitlementsProvider.jwtObservable.subscribeBy {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }.disposeIn(disposeBag)

        // The meter calls this when its period changes, which can change metered access. It
        // replaces any listener previously set on the meter.
        meter.periodChangeListener = {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }

    }

    // For debugging
    fun debug_resetMeter() {
        // After the reset, every article listener and state listener is notified, as for a JWT
        // change.
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    /**
     * Checks run in a fixed order: no access entitlements means free, then unmetered articles,
     * then a direct entitlement match, then the meter's required entitlements, and finally the
     * meter itself.
     */
    private fun accessState(feedArticle: NewsArticleFeedArticle): NewsArticleAccessState {
        val accessEntitlements = feedArticle.accessEntitlements
        // A null or empty list marks the article as free, even when metered is true.
        if (accessEntitlements.isNullOrEmpty()) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)
        }

        // A null metered flag counts as not metered.
        if (feedArticle.metered != true) {
            // Article is not metered, so only matching entitlements give access to it.
            return findAccessState(feedArticle.accessEntitlements)
                    ?: if (feedArticle.prefersOverlayPaywall) {
                        NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
                    } else {
                        NewsArticleAccessState.NeedsPremiumAccess
                    }
        }

        // Otherwise this is a metered article. We also have metering incompatible accessEntitlements.
        val accessState = findAccessState(feedArticle.accessEntitlements)
        if (accessState != null) {
            return accessState // General case. Metered incompatible entitlements found for user
        }

        // An empty requiredEntitlements list skips the JWT check, so metering is open to everyone.
        val paywallEntitlements = meter.meterConfig.requiredEntitlements
        if (paywallEntitlements.isNotEmpty()) {
            // Metering is possible. Last thing is to make sure that user has at least one of the entitlements
            // needed to actually meter articles. Without them there will be no free article count.
            val entitlements: List<String> = entitlementsProvider.jwt?.let { Jwt(it).getEntitlements() }
                ?: listOf()
            if (paywallEntitlements.none { entitlements.contains(it) }) {
                return NewsArticleAccessState.NoAccess
            }
        }

        // Meter access is checked before the quota. An article the meter already grants access to
        // stays readable after all free articles are used.
        return when {
            meter.hasAccessTo(feedArticle.publisherId) -> {
                // We have access to the article through the paywall meter.
                NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter)
            }
            meter.areAllFreeArticlesUsed -> {
                // The config chooses between the premium paywall and the metered-full state once
                // the quota is used.
                if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                    NewsArticleAccessState.NeedsPremiumAccess
                } else {
                    NewsArticleAccessState.MeteredPaywallFull
                }
            }
            else -> {
                NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
            }
        }
    }

    /**
     * Goes through every registered article, including keys whose listeners have all been
     * collected.
     */
    private fun notifyAllListenersOfChangedArticleStates() {
        articleListeners.keys.forEach { notifyDidChangeAccessState(it) }
    }

    private fun notifyAllStateListenersDidChangeState() {
        stateListeners.forEach { it.get()?.newsPaywallDidChangeState(this) }
    }

    private fun notifyDidChangeAccessState(articleIdentification: NewsArticleIdentification) {
        articleListeners[articleIdentification]?.forEach {
            it.get()?.newsPaywallDidChangeAccessState(this, articleIdentification)
        }
    }

    /**
     * Returns HasAccess(Entitlements) if any current entitlement appears in the article's list,
     * otherwise null. For example, current ["x","y"] against ["y"] gives HasAccess. Empty current
     * entitlements or a null article list gives null.
     */
    private fun findAccessState(entitlements: List<String>?): NewsArticleAccessState? {
        val currentEntitlements = entitlementsProvider.currentEntitlements
        if (currentEntitlements.isNotEmpty()) {
            return if (currentEntitlements.any { entitlements.orEmpty().contains(it) }) {
                NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements)
            } else {
                null
            }
        }
        return null
    }

    /**
     * Collapses the states into four strings. All metered variants become "metered", and every
     * kind of denial becomes "no_access".
     */
    private fun accessHtmlContextStateWithAccessState(state: NewsArticleAccessState): String {
        return when (state) {
            is NewsArticleAccessState.Unknown -> {
                "unknown"
            }
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall,
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull -> {
                "metered"
            }
            is NewsArticleAccessState.HasAccess -> {
                "access"
            }
            is NewsArticleAccessState.NoAccess,
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay,
            is NewsArticleAccessState.NeedsPremiumAccess -> {
                "no_access"
            }
        }
    }

    fun getNumberOfRemainingFreeArticles() = meter.numberOfRemainingFreeArticles()

    companion object {

        // Builds the meter with a SharedPreferences-backed store and NormalClock, plus a
        // scheduling lambda that runs a listener at a given date.
        fun create(
            context: Context,
            newsPaywallMeterConfig: NewsPaywallMeterConfig,
            fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            entitlementsProvider: EntitlementsProvider,
            disposeBag: CompositeDisposable) = NewsPaywall(
            NewsPaywallMeter(
                newsPaywallMeterConfig,
                SharedPreferencesMeterDataStore(context),
                NormalClock()
            ) { date, listener ->
                val delay = date.time - Date().time
                // Each scheduling request creates its own HandlerRunner, and nothing is returned
                // to the meter.
                val timer = HandlerRunner()
                timer.schedule(delay, listener)
            },
            fullArticleProvider,
            entitlementsProvider,
            disposeBag
        )
    }
}
