/*
 * Gives access to the book library controller held by the provider and guards against it being
 * absent.
 */
package fi.selbenix.maggio.library.books;

import fi.selbenix.booklibraryui.BookLibraryController;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.Provider;
import io.reactivex.Single;

public class BooksGateway {
    /**
     * Returns null whenever hasBookLibraryController is false, so callers must null-check the
     * result.
     */
    public static BookLibraryController bookLibraryController() {
        if (hasBookLibraryController()) {
            return (BookLibraryController)Provider.INSTANCE.getBookLibraryController().get();
        }
        return null;
    }

    /**
     * True only when books are enabled, the provider's controller slot is set, and its value is
     * non-null. The checks run in that order, so get() is only reached after isSet().
     */
    public static boolean hasBookLibraryController() {
        if (!Dependencies.INSTANCE.getHasBooks()) {
            return false;
        }
        if (!Provider.INSTANCE.getBookLibraryController().isSet()) {
            return false;
        }
        return Provider.INSTANCE.getBookLibraryController().get() != null;
    }

    /**
     * Waits for the provider's single to emit, then ignores the emitted controller and reruns the
     * full check.
     */
    public static Single<Boolean> hasBookLibraryControllerSingle() {
        return Provider.INSTANCE.getBookLibraryController().getSingle().map(bookLibraryController -> hasBookLibraryController());
    }
}
