/*
 * Pairs a special tab's nullable title with an integer pinning value.
 */
package fi.selbenix.maggio.library.model

public data class SpecialTabConfig(val title: String?, val pinning: Int)
