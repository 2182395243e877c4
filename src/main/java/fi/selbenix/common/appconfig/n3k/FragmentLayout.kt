package fi.selbenix.common.appconfig.n3k

internal data class FragmentLayout(
    val name: String,
    val content: StylingContentNode
)
