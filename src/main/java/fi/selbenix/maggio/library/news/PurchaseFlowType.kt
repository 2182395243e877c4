package fi.selbenix.maggio.library.news

/**
 * The flow that a purchase flow page is opened for, given to the page as its initial context.
 */
enum class PurchaseFlowType(val value: String) {
    PURCHASE("purchase"),
}
