package fi.selbenix.maggio.library.news

/**
 * Opens section fronts relative to the app config's "section_base_url"; none without it.
 */
class NewsSectionOpenerController(private val sectionBaseUrl: String?) : NewsSectionOpenerFactory {
    override fun newSectionOpener(): NewsSectionOpener? = sectionBaseUrl?.let { NewsSectionOpener(it) }
}
