package fi.selbenix.maggio.library.news

/**
 * A view inside a news list that is told when the list's container appears on screen and disappears.
 */
interface ContainerVisibilityAwareView {
    fun onContainerAppear()

    fun onContainerDisappear()
}
