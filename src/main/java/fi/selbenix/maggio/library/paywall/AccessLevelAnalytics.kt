/*
 * Keeps two external analytics attributes current: UserToken, which is set from the entitlements
 * JWT or removed when there is none, and AccessLevel. Both are written once at construction and
 * again on each jwtObservable emission, with the subscription held in the caller's dispose bag.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import io.reactivex.disposables.CompositeDisposable

internal class AccessLevelAnalytics(
    private val entitlementsProvider: EntitlementsProvider,
    private val paywall: NewsPaywall?,
    private val disposeBag: CompositeDisposable
) {
    init {
        // Runs before subscribing, so the attributes are set even if the observable emits nothing.
        updateAccessLevelAnalytics()

        entitlementsProvider.jwtObservable.subscribeBy(onNext = { _ ->
            updateAccessLevelAnalytics()
        }).disposeIn(disposeBag)
    }

    private fun updateAccessLevelAnalytics() {
        // user token
        val jwt = entitlementsProvider.jwt
        if (jwt != null) {
            LibraryAnalytics.addExternalAttributes(mapOf("UserToken" to jwt))
        } else {
            LibraryAnalytics.removeExternalAttribute("UserToken")
        }

        // access level
        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(
            mapOf(
                "AccessLevel" to accessLevel.analyticsValue
            )
        )
    }

    /**
     * Metered access whenever a paywall was supplied, otherwise no access; the JWT plays no part
     * in this choice.
     */
    fun accessLevel() = if (paywall != null) NewsEventAccessLevel.METERED_ACCESS else NewsEventAccessLevel.NO_ACCESS
}
