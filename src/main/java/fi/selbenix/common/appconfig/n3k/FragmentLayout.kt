/*
 * Pairs a fragment layout name with the styled content it holds.
 */
package fi.selbenix.common.appconfig.n3k

data class FragmentLayout(
    val name: String,
    val content: StylingContentNode
)
