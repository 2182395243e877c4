package fi.selbenix.maggio.library.news

/**
 * Makes the [NewsSectionOpener] that opens section fronts from links.
 */
interface NewsSectionOpenerFactory {
    fun newSectionOpener(): NewsSectionOpener?
}
