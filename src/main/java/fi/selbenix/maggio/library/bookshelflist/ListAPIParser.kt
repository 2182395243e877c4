/*
 * Decodes list JSON into ListAPIData with the injected Json instance, logging a
 * SerializationException and returning an empty map instead of rethrowing it.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Log
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class ListAPIParser(private val parser: Json) {
    fun parse(json: String): ListAPIData {
        return try {
            parser.decodeFromString(json)
        } catch (exception: SerializationException) {
            Log.warn(exception)
            // Unparseable data falls back to an empty list set
            ListAPIData(emptyMap())
        }
    }
}
