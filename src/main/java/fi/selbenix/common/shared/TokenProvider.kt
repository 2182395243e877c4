/*
 * Defines a token source that callers query with a reason and a triggering action, receiving a
 * nullable token string through a callback.
 */
package fi.selbenix.common.shared

import java.util.UUID

interface TokenProvider {

    sealed class RequestReason {
        object NoAccess : RequestReason()
        /**
         * contentId is optional and defaults to null when no content applies.
         */
        class NoEntitlements(val contentId: UUID? = null) : RequestReason()
        class NoToken(val contentId: UUID? = null) : RequestReason()
    }

    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS,
        PLAYLISTS,
        PROTECTED_AUDIO
    }


    val hasToken: Boolean
    fun token(requestReason: RequestReason, callingAction: TokenRequestTrigger, callback: (String?) -> Unit)
}
