/*
 * Holds a template's parameter names together with its body.
 */
package fi.selbenix.common.appconfig.n3k

data class Template(
    val parameters: List<String>,
    val body: TemplateBody
)
