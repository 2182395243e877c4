package fi.selbenix.maggio.library.io

import android.graphics.Color
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import fi.selbenix.common.Log
import java.lang.reflect.Type

/**
 * A JSON deserializer that converts a string (e.g. "#FF0000") into an Android Color int.
 * If the string does not start with "#", the prefix is added automatically.
 */
class ColorIntDeserializer : JsonDeserializer<Int> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Int? {
        return try {
            var hexColor = json.asString
            if (!hexColor.startsWith("#")) {
                hexColor = "#".plus(hexColor)
            }
            Color.parseColor(hexColor)
        } catch (t: Throwable) {
            Log.warn(t)
            null
        }
    }
}
