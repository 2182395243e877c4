/*
 * Holds one private constant, a maximum retry count of three.
 */
package fi.selbenix.common.urldownload;

public final class CronetRetryHandlerKt {
    private static final int MAX_RETRY_COUNT = 3;
}
