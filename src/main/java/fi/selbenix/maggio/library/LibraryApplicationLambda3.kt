/*
 * Log message source whose text comes from LibraryApplication.onCreateMessage on each call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log

class LibraryApplicationLambda3 : Log.LogMessage {
    override fun message(): String {
        return LibraryApplication.onCreateMessage()
    }
}
