/*
 * Bundles shared services into one holder whose dependencies are all passed in by the caller.
 * Consumers read them as read-only properties instead of building their own. The holder does no
 * wiring between the services and passes each reference through unchanged. The only state it
 * creates itself is a section-front visibility tracker.
 */
package fi.selbenix.maggio.library

import android.content.SharedPreferences

import fi.selbenix.common.analytics.AppInstallIdentifier
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.maggio.library.assetpacks.AssetPackProvider
import fi.selbenix.maggio.library.localnews.LocalNewsFeedIdListManager
import fi.selbenix.maggio.library.news.LocalAssetUrlInterceptor
import fi.selbenix.maggio.library.news.NewsArticleHttpUrlFactory
import fi.selbenix.maggio.library.news.SectionFrontVisibilityTracker
import fi.selbenix.maggio.library.notifications.NotificationsManager
import fi.selbenix.maggio.library.notifications.PushNotificationConfigProvider
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.RemoteDataUpdateCoordinator
import fi.selbenix.maggio.library.ui.ScreenTracker
import fi.selbenix.maggio.library.util.ForegroundToastPoster
import fi.selbenix.maggio.library.util.LocaleContext

/**
 * No constructor argument has a default, so adding a dependency means updating each place that
 * constructs this class.
 */
class StaticProvider(
        val appInstallIdentifier: AppInstallIdentifier,
        val appLaunchLogForwarder: AppLaunchLogForwarder,
        val appdataNetworking: AppdataNetworking,
        val assetPackHtmlProvider: AssetPackHtmlProvider,
        val assetPackProvider: AssetPackProvider,
        val frontSectionChangeNotifier: FrontSectionChangeNotifier,
        val globalPreferences: SharedPreferences,
        val localeContext: LocaleContext,
        val localNewsFeedIdListManager: LocalNewsFeedIdListManager,
        val nativeRequestQueue: IUrlDownloadQueue,
        val notificationsManager: NotificationsManager,
        val pushNotificationConfigProvider: PushNotificationConfigProvider,
        val remoteDataUpdateCoordinator: RemoteDataUpdateCoordinator,
        val screenTracker: ScreenTracker,
        val standaloneState: StandaloneState,
        val toastPoster: ForegroundToastPoster,
        val urlAsyncFactory: UrlAsyncFactory,
        val userProfile: UserProfile,
        val urlInterceptor: LocalAssetUrlInterceptor,
        val newsArticleHttpUrlFactory: NewsArticleHttpUrlFactory,
) {
    /**
     * Built here rather than passed in, so each provider instance owns one tracker that all its
     * consumers share.
     */
    val sectionFrontVisibilityTracker = SectionFrontVisibilityTracker()
}
