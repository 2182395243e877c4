/*
 * Tracks which section front URLs are shown. Because a set keeps no counts, a single disappearance
 * removes a URL however many times it appeared.
 */
package fi.selbenix.maggio.library.news

class SectionFrontVisibilityTracker {
    private var visibleUrls: MutableSet<String> = mutableSetOf()

    fun isSectionFrontVisible(url: String): Boolean {
        return visibleUrls.contains(element = (url))
    }

    fun sectionFrontDidAppear(url: String) {
        visibleUrls.add(element = (url))
    }

    fun sectionFrontDidDisappear(url: String) {
        visibleUrls.remove(element = (url))
    }
}
