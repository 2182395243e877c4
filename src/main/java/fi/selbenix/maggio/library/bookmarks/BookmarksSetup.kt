/*
 * Builds a BookmarksProvider from the user's profile configuration. It returns null when any
 * required input is missing or the bookmarks URL does not parse. On success it hands the provider
 * to the reader singleton, if that is configured, and calls refresh before returning it.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.Context

import fi.selbenix.common.interfaces.AppdataNetworking
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.util.injectBookmarksGateway
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.Maggio

import java.net.MalformedURLException
import java.net.URL

object BookmarksSetup {
    @JvmStatic
    fun configureBookmarks(
        context: Context,
        userProfile: UserProfile?,
        authTokenRefresher: AuthorizationTokenRefresher?,
        appdataNetworking: AppdataNetworking
    ): BookmarksProvider? {
        // Each missing input ends in a null return rather than an exception, so callers must
        // handle the case where no provider exists.
        authTokenRefresher ?: return null
        userProfile ?: return null
        val appConfig = userProfile.appConfig ?: return null
        val bookmarksConfiguration = appConfig.bookmarksConfiguration ?: return null
        val bookmarksUrl = bookmarksConfiguration.url
        // A malformed URL is printed as a stack trace and yields null.
        val bookmarksUrlObj: URL = try {
            URL(bookmarksUrl)
        } catch (e: MalformedURLException) {
            e.printStackTrace()
            return null
        } ?: return null
        val bookmarksProvider = BookmarksProvider(
            bookmarksUrlObj,
            appdataNetworking,
            AndroidVersionUtils.legacyPreferences(context),
            userProfile,
            authTokenRefresher
        )

        // When the reader instance is not configured yet, injection is skipped and the provider is
        // not wired into it here.
        if (Maggio.isInstanceConfigured()) {
            injectBookmarksGateway(Maggio.getInstance(), bookmarksProvider)
        }
        // Refresh is called only after the optional injection, so callers get a provider on which
        // refresh has already been requested.
        bookmarksProvider.refresh()
        return bookmarksProvider
    }
}
