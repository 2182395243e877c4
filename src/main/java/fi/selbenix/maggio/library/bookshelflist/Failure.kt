/*
 * Failures are Throwables tagged with the Operation that failed, so they can be thrown or passed
 * around as values. Three subclasses take their message from the wrapped exception, trying
 * localizedMessage, then message, then a fixed text. AuthenticationRequired sets no message of its
 * own.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Failure(val operation: Operation): Throwable() {
    class AuthenticationRequired(operation: Operation): Failure(operation)
    /**
     * Only BadData keeps its cause as a readable field; NetworkError and Unknown use the exception
     * only to build the message.
     */
    class BadData(operation: Operation, val exception: Throwable): Failure(operation) {
        override val message: String =
            exception.localizedMessage ?: exception.message ?: "Bad Data: Unknown error"
    }
    class BadStatus(operation: Operation, val status: Int): Failure(operation) {
        /**
         * For example, status 404 gives the message "Http: 404".
         */
        override val message: String = "Http: $status"
    }
    class NetworkError(operation: Operation, exception: Throwable): Failure(operation) {
        override val message: String =
            exception.localizedMessage ?: exception.message ?: "NetworkError: Unknown error"
    }
    class TooManyOperations(operation: Operation): Failure(operation) {
        override val message: String = "Too many operations"
    }
    class Unknown(operation: Operation, exception: Throwable): Failure(operation) {
        override val message: String =
            exception.localizedMessage ?: exception.message ?: "Unknown error"
    }
}
