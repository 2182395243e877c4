/*
 * Signs the user out by clearing state across several components in a fixed order. That order is
 * the analytics and debug signed-in flags, the profile's authorization and entitlements. Next
 * come, optionally, the book library's user state, then bookmarks, the OAuth2 session and
 * editions. Every collaborator except the profile is looked up when logOut runs and skipped when
 * null, so logging out works before the async provider exists.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.maggio.library.AsyncProvider;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider;
import fi.selbenix.maggio.library.books.BooksGateway;
import fi.selbenix.maggio.library.editions.EditionsStandalone;
import fi.selbenix.maggio.library.entitlements.EntitlementsProvider;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.login.oauth2.OAuth2LoginManager;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;

public final class LogOutInteractor {

    public final static int $stable = 8;

    /**
     * Taken once when the interactor is constructed, unlike the other collaborators, which are
     * looked up on every call.
     */
    private final UserProfile userProfile = Provider.INSTANCE.getStatic().getUserProfile();

    private final BookmarksProvider getBookmarksProvider() {
        // When the async provider is absent, each of these getters returns null, which logOut
        // treats as nothing to clear.
        AsyncProvider orNull = Provider.INSTANCE.getAsync();
        if (orNull != null) {
            return orNull.getBookmarksProvider();
        }
        return null;
    }

    private final EditionsStandalone getEditionsStandalone() {
        // Read fresh through get() on each call; logOut skips a null result.
        return (EditionsStandalone) Provider.INSTANCE.getEditionsStandalone().get();
    }

    private final EntitlementsProvider getEntitlementsProvider() {
        AsyncProvider orNull = Provider.INSTANCE.getAsync();
        if (orNull != null) {
            return orNull.getEntitlementsProvider();
        }
        return null;
    }

    private final OAuth2LoginManager getOauth2LoginManager() {
        AsyncProvider orNull = Provider.INSTANCE.getAsync();
        if (orNull != null) {
            return orNull.getOauth2LoginManager();
        }
        return null;
    }

    private final AppDebugInfoProvider getAppDebugInfoProvider() {
        AsyncProvider async = Provider.INSTANCE.getAsync();
        if (async != null) {
            return async.getAppDebugInfoProvider();
        }
        return null;
    }

    /**
     * The flag z decides only whether the book library controller's user state is reset; every
     * other step runs regardless of it.
     */
    public final void logOut(boolean z) {
        LibraryAnalytics.INSTANCE.setSignedIn(false);
        AppDebugInfoProvider appDebugInfoProvider = getAppDebugInfoProvider();
        if (appDebugInfoProvider != null) {
            appDebugInfoProvider.setSignedIn(false);
        }
        // Cleared before the remaining steps, which therefore run with the profile already
        // unauthorized.
        this.userProfile.clearAuthorization();
        EntitlementsProvider entitlementsProvider = getEntitlementsProvider();
        if (entitlementsProvider != null) {
            entitlementsProvider.clearEntitlements();
        }
        if (z) {
            BookLibraryController bookLibraryController = BooksGateway.bookLibraryController();
            if (bookLibraryController != null) {
                bookLibraryController.resetUserState();
            }
        }
        BookmarksProvider bookmarksProvider = getBookmarksProvider();
        if (bookmarksProvider != null) {
            bookmarksProvider.clear();
        }
        OAuth2LoginManager oauth2LoginManager = getOauth2LoginManager();
        if (oauth2LoginManager != null) {
            oauth2LoginManager.logOut();
        }
        EditionsStandalone editionsStandalone = getEditionsStandalone();
        if (editionsStandalone != null) {
            editionsStandalone.cleanupOnLogout();
        }
    }
}
