/*
 * Builds a LayoutSpecification from a JSON object by deserializing each field through the Gson
 * context and turning the arrays and maps into Kotlin lists and maps. A null input, a non-object
 * input or a disabled specification yields null rather than an exception. Any exception while
 * reading the fields is logged and also turns into null.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken

import fi.selbenix.common.Log

import java.lang.reflect.Type
import java.util.ArrayList
import java.util.HashMap

internal class LayoutSpecificationDeserializer : JsonDeserializer<LayoutSpecification?> {
    override fun deserialize(
        json: JsonElement?,
        typeOfT: Type?,
        context: JsonDeserializationContext?
    ): LayoutSpecification? {
        if (json == null) {
            return null
        }
        // Unlike the other early exits this one throws, because it sits outside the try block.
        context ?: throw JsonParseException("Context must not be null")

        if (json !is JsonObject) {
            Log.error("Expected a JSON object for LayoutSepcification, got $json")
            return null
        }
        return try {
            val enable = context.deserialize<Boolean>(
                json.get("enable"),
                Boolean::class.java
            )
            // When "enable" is false, none of the other fields is read. When it is absent, Gson
            // gives null and the negation throws, which the catch turns into null.
            if (!enable) {
                Log.info("LayoutSpecification.enable was false, returning null")
                return null
            }
            // Each array read like this is converted with toList below, so an absent key leaves
            // null, fails at that call and drops the whole specification.
            val articleLayouts = context.deserialize<Array<ItemLayout>>(json.get("articleLayouts"), Array<ItemLayout>::class.java)
            val fragmentLayouts = context.deserialize<Array<FragmentLayout>>(
                json.get("fragmentLayouts"),
                Array<FragmentLayout>::class.java
            )
            // This value stays nullable, so an absent "ignoreArticles" simply gives null.
            val ignoreArticles =
                context.deserialize<ExpressionTreeNode>(json.get("ignoreArticles"), ExpressionTreeNode::class.java)
            val titleLayouts = context.deserialize<Array<ItemLayout>>(json.get("titleLayouts"), Array<ItemLayout>::class.java)
            val bannerLayouts = context.deserialize<Array<ItemLayout>>(json.get("bannerLayouts"), Array<ItemLayout>::class.java)
            val colors = context.deserialize<Array<LayoutColor>>(json.get("colors"), Array<LayoutColor>::class.java)
            val fonts = context.deserialize<Array<FontFamily>>(json.get("fonts"), Array<FontFamily>::class.java)
            // Map and nested list types need a TypeToken because a class literal cannot carry
            // their type arguments.
            val textStylesType = TypeToken.getParameterized(
                HashMap::class.java,
                String::class.java,
                TextStyle::class.java
            ).type
            val textStyles = context.deserialize<HashMap<String, TextStyle>>(json.get("textStyles"), textStylesType)
            val dateFormatsType = TypeToken.getParameterized(
                HashMap::class.java,
                String::class.java,
                TypeToken.getParameterized(
                    ArrayList::class.java,
                    ConditionalDateFormat::class.java
                ).type
            ).type
            // This is read from the "conditionalDateFormats" key although the field is named
            // dateFormats, and the map is passed on without conversion.
            val dateFormats = context.deserialize<HashMap<String, List<ConditionalDateFormat>>>(
                json.get("conditionalDateFormats"), dateFormatsType
            )
            val screenLayouts = context.deserialize<Array<ScreenLayout>>(json.get("screenLayouts"), Array<ScreenLayout>::class.java)
            val bindings = context.deserialize<Array<ConditionalBindings>>(json.get("bindings"), Array<ConditionalBindings>::class.java)
            val layoutModifiers = context.deserialize<LayoutModifiers>(
                json.get("layoutModifiers"),
                LayoutModifiers::class.java
            )
            // This builds the type ArrayList<HashMap<String, Template>>, so "templates" is
            // expected as an array of objects whose values are templates keyed by string.
            val templatesType = TypeToken.getParameterized(
                ArrayList::class.java,
                TypeToken.getParameterized(HashMap::class.java, String::class.java, Template::class.java).type
            ).type
            val templates = context.deserialize<ArrayList<Map<String, Template>>>(
                json.get("templates"), templatesType
            )
            LayoutSpecification(
                enable,
                articleLayouts.toList(),
                fragmentLayouts.toList(),
                ignoreArticles,
                titleLayouts.toList(),
                bannerLayouts.toList(),
                colors.toList(),
                fonts.toList(),
                textStyles.toMap(),
                dateFormats,
                screenLayouts.toList(),
                bindings.toList(),
                layoutModifiers,
                templates.toList()
            )
        } catch (e: Exception) {
            // Logs the exception and returns null for any failure, including a field that is
            // missing a required value.
            Log.warn("Caught an error parsing LayoutSpecification")
            Log.warn(e)
            null
        }
    }
}
