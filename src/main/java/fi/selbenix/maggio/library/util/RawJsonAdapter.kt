/*
 * Gson adapter that keeps a JSON value as raw text: reading reserializes whatever element comes
 * next, writing emits the string unchanged as JSON.
 */
package fi.selbenix.maggio.library.util

import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

class RawJsonAdapter : TypeAdapter<String>() {
    override fun read(reader: JsonReader?): String =
            JsonParser.parseReader(reader).toString()

    override fun write(writer: JsonWriter?, value: String?) {
        writer?.jsonValue(value)
    }
}
