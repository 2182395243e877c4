/*
 * Builds the macros from a layout specification's templates once, at construction.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.LayoutSpecification

internal class Templates(val spec: LayoutSpecification) {
    val macros: Map<String, Any> = TemplatesKt.makeMacrosDict(spec.templates)
}
