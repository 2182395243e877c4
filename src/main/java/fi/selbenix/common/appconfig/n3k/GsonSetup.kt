/*
 * Registers custom deserializers on a GsonBuilder that the caller supplies, so that the
 * configuration model types are read by dedicated code instead of Gson's reflection. These types
 * include expression trees and operators, layout nodes and specifications, padding, text styles,
 * colors, bound parameters and data nodes. The function only changes the builder and returns
 * nothing, so it must run before the builder's create() call; a Gson instance built earlier does
 * not get these adapters. Each adapter is registered for its exact class, so subclasses of these
 * types are not covered.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder

import fi.selbenix.common.analytics.http.BoundParameter
import fi.selbenix.common.analytics.http.BoundParameterParser
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer

/**
 * If the same type is registered twice on one builder, the later adapter wins, so a caller that
 * registers its own adapter for one of these types after this call replaces the one set here.
 */
fun registerTypeAdapters(gsonBuilder: GsonBuilder) {
    gsonBuilder.registerTypeAdapter(
        ColorVariantsOrReference::class.java,
        ColorVariantsOrReferenceDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        ElementPadding::class.java,
        ElementPaddingDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        ExpressionTreeAtom::class.java,
        ExpressionTreeAtomDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        ExpressionTreeNode::class.java,
        ExpressionTreeNodeDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        ExpressionOperator::class.java,
        ExpressionOperatorDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        ExpressionTreeReferenceSpecifier::class.java,
        ExpressionTreeReferenceSpecifierDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        LayoutNode::class.java,
        LayoutNodeDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        LayoutSpecification::class.java,
        LayoutSpecificationDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        ParsedPadding::class.java,
        ParsedPaddingDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        TemplateBody::class.java,
        TemplateBodyDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        TextStyle::class.java,
        TextStyleDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        BoundParameter::class.java,
        BoundParameterParser()
    )
    gsonBuilder.registerTypeAdapter(
        ChildLayout::class.java,
        ChildLayoutDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        FlowAlignment::class.java,
        FlowAlignmentDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        ColorGroup::class.java,
        ColorGroupDeserializer()
    )
    gsonBuilder.registerTypeAdapter(
        DataNode::class.java,
        DataNodeDeserializer()
    )
}
