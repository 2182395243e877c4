/*
 * Opens a dynamic section front as an overlay. The link's URL is resolved against the base URL
 * given at construction and wrapped in a NewsSectionFragment. The last fragment presenter, if
 * there is one, shows it under the tag DynamicSectionFront.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.ui.NavigationSource
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

class NewsSectionOpener(private val sectionBaseUrl: String) {
    fun openSection(id: UniversalLinkParserResult.SectionFrontUrl, navigationSource: NavigationSource) {
        Provider.fragmentPresenter.last {
            it?.presentFragmentAsOverlay(
                NewsSectionFragment.newInstance(
                    id.urlWithBase(sectionBaseUrl),
                    navigationSource,
                ),
                "DynamicSectionFront",
            )
        }
    }
}
