package fi.selbenix.maggio.library.news

/**
 * What a tap on an item or a link led to.
 */
enum class SelectionItemAction {
    /** Nothing took the tap. */
    NOT_HANDLED,

    /** Something was presented: an article, an edition, a page in a browser. */
    PRESENTED,

    /** The app navigated: another section, sign-in, registration, the purchase flow. */
    NAVIGATION_HANDLED,

    /** The item itself reacted (saving an article, a tap action of the layout). */
    INTERACTION_HANDLED,
}
