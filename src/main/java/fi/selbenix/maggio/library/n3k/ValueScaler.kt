/*
 * Converts a value with a SizeUnit into the PT scale. PX values are divided by screenScale, SP
 * values are multiplied by textScale, and PT values are returned unchanged.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.SizeUnit

data class ValueScaler(
    val screenScale: Double,
    val textScale: Double,
) {
    fun scale(valueUnit: ValueUnit): Double = scale(valueUnit.value, valueUnit.unit)

    fun scale(value: Double, unit: SizeUnit): Double {
        return when (unit) {
            SizeUnit.PT -> value
            SizeUnit.PX -> scalePixels(value)
            SizeUnit.SP -> scaleSP(value)
        }
    }

    fun dpToPixels(dp: Double): Double {
        return dp * screenScale
    }

    /**
     * This is the inverse of dpToPixels: with screenScale 2, 10 px becomes 5, and dpToPixels(5)
     * gives 10.
     */
    fun scalePixels(value: Double): Double {
        return value / screenScale
    }

    fun scaleSP(value: Double): Double {
        return value * textScale
    }

    fun scaleTextSizeToPixels(value: Double): Double {
        return value * screenScale
    }
}
