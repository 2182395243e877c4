package fi.selbenix.editions

/**
 * Data class that is used to model the editions that can be displayed.
 *
 */
data class Page(
    /**
     * Flag to indicate if this page has additional values which may be fetched from
     * the next page.
     *
     */
    val hasNext: Boolean,

    /**
     * The list containing the values that represent the editions.
     */
    val editions: List<Edition>
)
