/*
 * Turns hex color text, with or without a leading "#", into a Color whose channels are fractions
 * from 0.0 to 1.0. parseColor picks a parser by digit count: 3 or 4 single digits, or 6 or 8 digit
 * pairs, where the fourth digit or last pair is alpha. Any other length gives null. Each parser
 * logs a warning and returns null when parsing throws.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.Color

/**
 * Parses a string like "21EEC2" into a Color.
 */
fun parseColor(input: String): Color? {
    // Only one leading "#" is removed, so "#FFF" and "FFF" both reach the three-digit case.
    val str = input.removePrefix("#")
    return when (str.length) {
        3 -> parse3Color(str)
        4 -> parse4Color(str)
        6 -> parse6Color(str)
        8 -> parse8Color(str)
        else -> null
    }
}

fun parse3Color(input: String): Color? = try {
    // A wrong length throws here and is caught below, so direct callers get null too.
    require(input.length == 3)
    val rhex = input.substring(0..0).toInt(16)
    val ghex = input.substring(1..1).toInt(16)
    val bhex = input.substring(2..2).toInt(16)

    // A single digit d stands for the pair dd, i.e. d*17; e.g. "A" gives 10*16+10 = 170, and
    // 170/255 ≈ 0.667.
    val r = (rhex * 16.0 + rhex) / 255.0
    val g = (ghex * 16.0 + ghex) / 255.0
    val b = (bhex * 16.0 + bhex) / 255.0

    Color(red = r, green = g, blue = b, alpha = 1.0)
} catch (e: Exception) {
    Log.warn("Failed to parse color input", e)
    null
}

fun parse4Color(input: String): Color? = try {
    require(input.length == 4)
    val rhex = input.substring(0..0).toInt(16)
    val ghex = input.substring(1..1).toInt(16)
    val bhex = input.substring(2..2).toInt(16)
    val ahex = input.substring(3..3).toInt(16)

    val r = (rhex * 16.0 + rhex) / 255.0
    val g = (ghex * 16.0 + ghex) / 255.0
    val b = (bhex * 16.0 + bhex) / 255.0
    val a = (ahex * 16.0 + ahex) / 255.0

    Color(red = r, green = g, blue = b, alpha = a)
} catch (e: Exception) {
    Log.warn("Failed to parse color input", e)
    null
}

fun parse6Color(input: String): Color? = try {
    require(input.length == 6)
    val rhex = input.substring(0..1).toInt(16)
    val ghex = input.substring(2..3).toInt(16)
    val bhex = input.substring(4..5).toInt(16)

    // Each pair is a value from 0 to 255; e.g. "EE" is 238, and 238/255 ≈ 0.933.
    val r = rhex / 255.0
    val g = ghex / 255.0
    val b = bhex / 255.0

    Color(red = r, green = g, blue = b, alpha = 1.0)
} catch (e: Exception) {
    Log.warn("Failed to parse color input", e)
    null
}

fun parse8Color(input: String): Color? = try {
    require(input.length == 8)
    val rhex = input.substring(0..1).toInt(16)
    val ghex = input.substring(2..3).toInt(16)
    val bhex = input.substring(4..5).toInt(16)
    // Alpha is the last pair, so the order is RRGGBBAA.
    val ahex = input.substring(6..7).toInt(16)

    val r = rhex / 255.0
    val g = ghex / 255.0
    val b = bhex / 255.0
    val a = ahex / 255.0

    Color(red = r, green = g, blue = b, alpha = a)
} catch (e: Exception) {
    Log.warn("Failed to parse color input", e)
    null
}
