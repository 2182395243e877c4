/*
 * Turns a blur hash into a bitmap of the requested size. The first characters give the grid of
 * cosine components and their scale, and the rest give one colour per component. Each pixel is the
 * sum of the component colours weighted by cosines of its position, converted back to sRGB.
 */
package fi.selbenix.maggio.library.util

import android.graphics.Bitmap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.withSign

/**
 * Decodes a BlurHash string (the blurred placeholder of an image, https://blurha.sh) into a bitmap.
 */
object BlurHashDecoder {
    /**
     * Base-83 digits: a character's value is its index here, and a character outside this set
     * fails the decode.
     */
    private const val CHARACTERS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz#$%*+,-.:;=?@[]^_{|}~"

    /**
     * @return the bitmap, or null when the string is not a valid BlurHash or the size is empty.
     */
    fun decode(blurHash: String, width: Int, height: Int): Bitmap? {
        if (blurHash.length < 6 || width <= 0 || height <= 0) return null
        val sizeFlag = decode83(blurHash, 0, 1) ?: return null
        // The first digit gives the component grid. For example, 21 gives 4 across (21 % 9 + 1)
        // and 3 down (21 / 9 + 1), which needs 4 + 2 * 12 = 28 characters.
        val numX = sizeFlag % 9 + 1
        val numY = sizeFlag / 9 + 1
        if (blurHash.length != 4 + 2 * numX * numY) return null
        val quantisedMaximum = decode83(blurHash, 1, 2) ?: return null
        // Scale of the non-average components: digit 0 gives 1/166 and digit 82 gives 0.5.
        val maximumValue = (quantisedMaximum + 1) / 166f

        val colors = Array(numX * numY) { index ->
            if (index == 0) {
                // The first component is the average colour, four digits packed as 8-bit red,
                // green and blue. Because the Array initialiser is inlined, a bad digit here
                // returns null from decode itself.
                val value = decode83(blurHash, 2, 6) ?: return null
                floatArrayOf(srgbToLinear(value shr 16), srgbToLinear((value shr 8) and 255), srgbToLinear(value and 255))
            } else {
                val start = 4 + index * 2
                val value = decode83(blurHash, start, start + 2) ?: return null
                // Two digits hold three base-19 values. Each is mapped to -1..1 by (v - 9) / 9,
                // squared with its sign kept, then scaled, so 18 gives +max and 9 gives 0.
                floatArrayOf(
                    signPow(((value / (19 * 19)) - 9) / 9f, 2f) * maximumValue,
                    signPow((((value / 19) % 19) - 9) / 9f, 2f) * maximumValue,
                    signPow(((value % 19) - 9) / 9f, 2f) * maximumValue,
                )
            }
        }

        val pixels = IntArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                var r = 0f
                var g = 0f
                var b = 0f
                for (j in 0 until numY) {
                    for (i in 0 until numX) {
                        val basis = (cos(PI * x * i / width) * cos(PI * y * j / height)).toFloat()
                        val color = colors[j * numX + i]
                        r += color[0] * basis
                        g += color[1] * basis
                        b += color[2] * basis
                    }
                }
                // Alpha is always 255. Channels are clamped to 0..1 before sRGB encoding, so sums
                // outside that range saturate.
                pixels[y * width + x] = (255 shl 24) or (linearToSrgb(r) shl 16) or (linearToSrgb(g) shl 8) or linearToSrgb(b)
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun decode83(string: String, from: Int, to: Int): Int? {
        var value = 0
        for (index in from until to) {
            val digit = CHARACTERS.indexOf(string[index])
            if (digit == -1) return null
            value = value * 83 + digit
        }
        return value
    }

    private fun signPow(value: Float, exp: Float): Float = abs(value).pow(exp).withSign(value)

    private fun srgbToLinear(value: Int): Float {
        val v = value / 255f
        return if (v <= 0.04045f) v / 12.92f else ((v + 0.055f) / 1.055f).pow(2.4f)
    }

    private fun linearToSrgb(value: Float): Int {
        val v = value.coerceIn(0f, 1f)
        return if (v <= 0.0031308f) (v * 12.92f * 255f).roundToInt() else ((1.055f * v.pow(1 / 2.4f) - 0.055f) * 255f).roundToInt()
    }
}
