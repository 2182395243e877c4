/*
 * Gson deserializer that builds the development screen config from a JSON object holding an items
 * array. It picks each item's concrete class from its type field and hands the field mapping back
 * to Gson. Malformed top-level input yields null with a logged warning, while individual items
 * that cannot be recognised are dropped.
 */
package fi.selbenix.maggio.library.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import fi.selbenix.common.Log
import java.lang.reflect.Type

internal class SettingsDevelopmentScreenConfigParser : JsonDeserializer<SettingsDevelopmentScreenConfig> {
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext
    ): SettingsDevelopmentScreenConfig? {
        val obj = runCatching { json.asJsonObject }.getOrElse { Log.warn(it); null } ?: return null
        // A missing items member gives null without a warning; a value that is not an array fails
        // the cast and is logged.
        val itemsElem = runCatching { obj.getAsJsonArray("items") }.getOrElse { Log.warn(it); null } ?: return null

        // For example, [{"type":"button","text":"A","script":"x"},{"type":"link"},3] yields a
        // single Button.
        val items = itemsElem.mapNotNull { element ->
            if (element is JsonObject) {
                val type = element["type"]?.asString
                if (type == "button") {
                    // The type field has no matching property in the item classes, so Gson ignores
                    // it here.
                    context.deserialize<SettingsDevelopmentScreenConfig.Item.Button>(
                        element,
                        SettingsDevelopmentScreenConfig.Item.Button::class.java
                    )
                } else if (type == "text") {
                    context.deserialize<SettingsDevelopmentScreenConfig.Item.Text>(
                        element,
                        SettingsDevelopmentScreenConfig.Item.Text::class.java
                    )
                } else {
                    null
                }
            } else {
                null
            }
        }

        return SettingsDevelopmentScreenConfig(items = items)
    }
}
