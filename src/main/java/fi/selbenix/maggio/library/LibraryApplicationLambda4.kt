/*
 * Maps a TrackGroup to its type as a Guava Function and supplies
 * LibraryApplication.onCreateSecondMessage as a log message.
 */
package fi.selbenix.maggio.library

import androidx.media3.common.TrackGroup

import com.google.common.base.Function

import fi.selbenix.common.Log

class LibraryApplicationLambda4 : Function<Any?, Any?>, Log.LogMessage {
    override fun apply(input: Any?): Any? {
        // Input that is not a TrackGroup throws ClassCastException.
        return (input as TrackGroup).type
    }

    override fun message(): String {
        return LibraryApplication.onCreateSecondMessage()
    }
}
