/*
 * Turns a JSON object into a Value or a Ref for Gson. A value key is decoded as ColorVariants
 * through the context. Otherwise a ref array becomes a list of strings. Any other input raises
 * JsonParseException.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import fi.selbenix.common.arrayWithName
import fi.selbenix.common.stringValueOrNull
import java.lang.reflect.Type

internal class ColorVariantsOrReferenceDeserializer : JsonDeserializer<ColorVariantsOrReference> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?,
    ): ColorVariantsOrReference {
        // The context does the ColorVariants decoding, so a missing context fails before the input
        // is inspected.
        if (context == null) {
            throw JsonParseException("Context required")
        }
        if (json !is JsonObject) {
            throw JsonParseException("Expected a JSON object for ColorVariantsOrReference, got $json")
        }
        // When both value and ref are present, value wins and ref is ignored.
        val value = json.get("value")
        if (value != null) {
            val variants = context.deserialize<ColorVariants>(value, ColorVariants::class.java)
            return ColorVariantsOrReference.Value(variants)
        }
        val ref = json.arrayWithName("ref")
        if (ref != null) {
            // Any element whose stringValueOrNull is null aborts the whole parse; it is not
            // skipped.
            val references = ref
                .map {
                    it.stringValueOrNull
                        ?: throw JsonParseException("ColorReference values must be strings, was $it")
                }
            return ColorVariantsOrReference.Ref(references)
        }
        // An object with neither key, including an empty one, ends here.
        throw JsonParseException("Unrecognized ColorVariantsOrReference value $json")
    }
}
