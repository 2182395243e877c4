package fi.selbenix.editions;

/**
 * Exception that is passed to the callback when trying to use an invalid
 * [Paginator].
 */
public final class InvalidPaginatorException extends Exception {
}
