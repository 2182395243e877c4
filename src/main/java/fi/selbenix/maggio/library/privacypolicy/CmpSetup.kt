/*
 * Builds an optional external consent-management provider by reflection, using a class name read
 * from a string resource and that class's constructor taking the JSON config, context and
 * presentation helper.
 */
package fi.selbenix.maggio.library.privacypolicy

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.privacypolicy.ExternalCmp
import fi.selbenix.maggio.library.standalone.R

fun externalCmp(
    id: String,
    jsonConfig: String,
    context: Context,
    presentationHelper: CmpPresentationHelper
): ExternalCmp? {
    val configuredClassName =
        context.resources.getString(R.string.m_external_cmp).takeIf { it.isNotBlank() } ?: return null
    return try {
        val cmpClass = Class.forName(configuredClassName)
        val constructor = cmpClass.getConstructor(
            String::class.java,
            Context::class.java,
            CmpPresentationHelper::class.java
        )
        val cmp = constructor.newInstance(jsonConfig, context, presentationHelper) as ExternalCmp
        // The instance is used only when its id matches the requested id; a lookup, cast or
        // construction failure is logged and gives null.
        cmp.takeIf { it.id == id }
    } catch (e: Exception) {
        Log.error(e)
        null
    }
}
