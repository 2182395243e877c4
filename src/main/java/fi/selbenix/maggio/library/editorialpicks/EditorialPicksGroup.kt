/*
 * Pairs a title with a list of EditorialPick items as one value.
 */
package fi.selbenix.maggio.library.editorialpicks

internal data class EditorialPicksGroup(val title: String,
                                        val items: List<EditorialPick>)
