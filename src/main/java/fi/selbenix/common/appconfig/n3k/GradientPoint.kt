package fi.selbenix.common.appconfig.n3k

internal data class GradientPoint(
    val x: Double,
    val y: Double
)
