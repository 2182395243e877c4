package fi.selbenix.maggio.library.util

import android.app.Application
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlurHashDecoderTest {
    @Test
    fun theAverageColorAndTheComponentsDecodeIntoThePixels() {
        // One component: the average color #3366CC everywhere.
        val plain = BlurHashDecoder.decode("005?~E", 4, 3)!!
        // (0, 0) and (3, 2) are opposite corners of the 4×3 bitmap.
        assertEquals(Color.rgb(0x33, 0x66, 0xCC), plain.getPixel(0, 0))
        assertEquals(Color.rgb(0x33, 0x66, 0xCC), plain.getPixel(3, 2))

        // Gray with one horizontal component that adds red on the left and takes it away on the right.
        val gradient = BlurHashDecoder.decode("10Eyb[|c", 8, 1)!!
        val left = gradient.getPixel(0, 0)
        // (7, 0) is the rightmost pixel of the 8×1 bitmap.
        val right = gradient.getPixel(7, 0)
        assertTrue(Color.red(left) > Color.red(right))
        assertEquals(Color.green(left), Color.green(right))
    }

    @Test
    fun aBrokenHashDecodesToNothing() {
        // This is the gradient hash above with its last two characters cut off.
        assertNull(BlurHashDecoder.decode("10Eyb[", 8, 1))
        // This is the plain hash above with one character replaced by a quote.
        assertNull(BlurHashDecoder.decode("00\"?~E", 4, 3))
    }
}
