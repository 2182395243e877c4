package fi.selbenix.maggio.library.n3k

internal data class LayoutSize(var width: Double, var height: Double)
