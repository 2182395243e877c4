/*
 * Checks ArchiveExtractor on an AES/CBC encrypted tar built in the test. Every entry is extracted
 * and reported in order through the listener, and a second run over a finished archive reports the
 * files without writing them again. encryptedTar writes the tar with commons-compress and encrypts
 * it without padding. extract wires an Outcome listener, the source size and a matching decryptor,
 * then idles the main looper until success, failure or a 20 second deadline. The same key and IV
 * strings feed both the Cipher and the decryptor.
 */
package fi.selbenix.maggio.reader.loading

import android.app.Application
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ArchiveExtractorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val keyHex = "000102030405060708090a0b0c0d0e0f"
    private val ivHex = "0f0e0d0c0b0a09080706050403020100"

    /**
     * Two hex digits per byte, for example "0f" becomes 15.
     */
    private fun hex(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    private fun encryptedTar(files: Map<String, String>): File {
        val tar = ByteArrayOutputStream()
        TarArchiveOutputStream(tar).use { out ->
            files.forEach { (path, text) ->
                val bytes = text.toByteArray()
                // The entry's size goes into its header before its bytes are written, so it must
                // match the text's byte count.
                out.putArchiveEntry(TarArchiveEntry(path).apply { size = bytes.size.toLong() })
                out.write(bytes)
                out.closeArchiveEntry()
            }
        }
        // Edition archives are AES/CBC without padding: a tar is a whole number of blocks
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(keyHex), "AES"), IvParameterSpec(hex(ivHex)))
        // The encrypted bytes replace any earlier file of the same name in the cache dir.
        return File(context.cacheDir, "edition.tar").apply { writeBytes(cipher.doFinal(tar.toByteArray())) }
    }

    /**
     * Records what the extractor reports; extract polls succeeded and error to know when to stop.
     */
    private class Outcome : ArchiveExtractor.Listener {
        val extracted = mutableListOf<String>()
        var succeeded = false
        var error: Exception? = null

        override fun onExtractedFile(extractor: ArchiveExtractor, relativeFilePath: String) {
            extracted += relativeFilePath
        }

        override fun onExtractionFailed(extractor: ArchiveExtractor, error: Exception) {
            this.error = error
        }

        override fun onExtractionSucceeded(extractor: ArchiveExtractor) {
            succeeded = true
        }
    }

    private fun extract(source: File, directory: File): Outcome {
        val outcome = Outcome()
        ArchiveExtractor().apply {
            setListener(outcome)
            setSourceFileSize(source.length())
            startExtracting(source, directory, CryptorDataProcessor.newAESNoPaddingDecryptor(ivHex, keyHex))
        }
        // The loop stops as soon as either callback has fired. On timeout the outcome has neither,
        // so the asserts in the test fail.
        val deadline = System.currentTimeMillis() + 20_000
        while (!outcome.succeeded && outcome.error == null && System.currentTimeMillis() < deadline) {
            // Idling lets work posted to the main looper run between polls.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return outcome
    }

    @Test
    fun anEncryptedArchiveIsExtractedAndAFinishedExtractionIsNotRepeated() {
        val source = encryptedTar(mapOf("issue.xml" to "<issue/>", "pages/1.pdf" to "%PDF-1.4 page one"))
        val directory = File(context.filesDir, "edition").apply { mkdirs() }

        val first = extract(source, directory)
        // Checked with assertEquals so a failure message shows the exception.
        assertEquals(null, first.error)
        assertTrue(first.succeeded)
        assertEquals(listOf("issue.xml", "pages/1.pdf"), first.extracted)
        assertEquals("%PDF-1.4 page one", File(directory, "pages/1.pdf").readText())

        // The saved extraction state says the archive is done: the files are reported, not extracted again
        File(directory, "issue.xml").writeText("<issue kept=\"1\"/>")
        val second = extract(source, directory)
        assertTrue(second.succeeded)
        assertEquals(listOf("issue.xml", "pages/1.pdf"), second.extracted)
        assertEquals("<issue kept=\"1\"/>", File(directory, "issue.xml").readText())
    }
}
