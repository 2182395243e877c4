/*
 * Wraps an optional model in one of two variants, New or Update, so a receiver can tell which kind
 * of change arrived.
 */
package fi.selbenix.maggio.library.ui.editions.product

internal sealed interface EditionsProductModelUpdate {
    /**
     * Both variants allow null here.
     */
    val model: EditionsProductModel?

    data class New(
        override val model: EditionsProductModel?
    ) : EditionsProductModelUpdate

    data class Update(
        override val model: EditionsProductModel?
    ) : EditionsProductModelUpdate
}
