package fi.selbenix.editions

import fi.selbenix.waitOnMainLooper
import android.Manifest
import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Color
import fi.selbenix.Richie
import fi.selbenix.ads.AdManager
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.maggio.reader.MaggioGlobals
import fi.selbenix.standin.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.UUID
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.robolectric.Shadows.shadowOf

/**
 * The backend of a host app's editions in tests: the stand-in server with the app config, the catalog
 * of organization "org" and the editions' download info, metadata and archives put on it.
 */
class EditionsTestBackend(private val context: Application) {
    /**
     * begin() runs as the object is built, so baseUrl is known to everything that follows.
     */
    val server = StandInServer()
    val baseUrl: String = server.begin()
    /**
     * The same key and IV encrypt the served edition files and are given out in each download
     * info.
     */
    private val keyHex = "00112233445566778899aabbccddeeff"
    private val ivHex = "ffeeddccbbaa99887766554433221100"

    /**
     * hasToken is false and the callback is never called.
     */
    val noToken = object : TokenProvider {
        override val hasToken = false

        override fun token(
            requestReason: TokenProvider.RequestReason,
            callingAction: TokenProvider.TokenRequestTrigger,
            callback: (String?) -> Unit,
        ) = Unit
    }

    init {
        // Without a trailing slash the ads backend URLs that AdManager builds on it don't resolve: no ads in these tests
        System.setProperty("TEST_RUNNER_SERVER_URL", baseUrl)
        // The device's GPU texture limit, which EGL reports on a phone
        MaggioGlobals.CANVAS.MAX_TEXTURE_SIZE = 4096
        // Granted before the SDK starts, which needs both for networking.
        shadowOf(context).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
        // editions_orgs names the org that goes into {{org}} of the list URL template.
        server.put(
            "/config/v1", "application/json",
            """{"richie_app_id": "daily-app", "editions_issue_metadata_url": "$baseUrl/downloadinfo",
               "editions_issue_list_url_template": "$baseUrl/catalog/{{org}}.json", "editions_orgs": ["org"]}""",
        )
    }

    /** Ends the run of the host app: the SDK's singletons start over in the next test. */
    fun stop() {
        // Richie's private factory is cleared by reflection so that the next Richie.start builds a
        // new one.
        Richie::class.java.getDeclaredField("factory").apply { isAccessible = true }.set(Richie, null)
        EditionsHolder.instance = null
        AdManager.injectAdManagerInternal(null)
        server.stop()
        System.clearProperty("TEST_RUNNER_SERVER_URL")
    }

    /**
     * The SDK waits get 30 s, longer than the other tests' waits.
     */
    fun waitUntil(condition: () -> Boolean) = waitOnMainLooper(30_000, condition)

    /** Starts the SDK and waits for the Editions that Richie hands out. */
    fun startEditions(analyticsListener: AnalyticsListener? = null): Editions {
        // Richie hands out Editions through a callback, so startEditions waits for it.
        Richie.start("fi.example.daily", context)
        var editions: Editions? = null
        Richie.editions(noToken, analyticsListener) { editions = it }
        waitUntil { editions != null }
        return editions!!
    }

    /**
     * An edition; with [contentData], an MDF edition (pages for the native renderer, with their thumbnails
     * prerendered) whose pages carry that content data.
     */
    class TestEdition(
        val uuid: String, val date: String, val name: String, val product: String = "daily", val pages: Int = 0, val free: Boolean = true,
        val contentData: String? = null,
    )

    /** Serves the catalog of these editions, and the files of those that have pages. */
    fun serve(vararg editions: TestEdition) {
        /**
         * Only a unique name is needed; the empty file is deleted so SQLite creates the database
         * new.
         */
        val file = File.createTempFile("catalog", ".sqlite3", context.cacheDir).apply { delete() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                "CREATE TABLE issues (uuid TEXT PRIMARY KEY, published_at TEXT, name TEXT, issue_description TEXT, " +
                    "product_name TEXT, org_tag TEXT, product_tag TEXT, is_available_free INTEGER, master_cover_json TEXT, " +
                    "metadata_version INTEGER, package_version INTEGER)"
            )
            db.execSQL("CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT)")
            // The hash depends on the number of editions, e.g. "h2" for two, so serving a
            // different count changes it.
            db.execSQL("INSERT INTO meta VALUES ('generation', '1'), ('issues_hash', 'h${editions.size}')")
            for (edition in editions) {
                // The offset is written as +00:00, which SQLite's date functions and the catalog's date format read
                db.execSQL(
                    "INSERT INTO issues VALUES ('${edition.uuid}', '${edition.date}T05:00:00+00:00', '${edition.name}', NULL, " +
                        "'${edition.product.replaceFirstChar { it.uppercase() }}', 'org', '${edition.product}', ${if (edition.free) 1 else 0}, " +
                        "'{\"width\": 30, \"height\": 40, \"url\": \"$baseUrl/covers/${edition.uuid}.png\"}', 1, 1)"
                )
                // Every edition gets a 30x40 blue cover, even one without pages.
                server.put("/covers/${edition.uuid}.png", "image/png", png(Color.BLUE))
                // Only editions with pages get metadata, an archive and download info.
                if (edition.pages > 0) serveFiles(edition)
            }
        }
        /**
         * The bytes are read before the file is deleted.
         */
        server.put("/catalog/org.sqlite3", "application/vnd.sqlite3", file.readBytes())
        file.delete()
    }

    private fun serveFiles(edition: TestEdition) {
        // A page's guid comes from nameUUIDFromBytes of "uuid/page", so it is the same in every
        // run. Without content data a page is a PNG preview; with it, MDF files and a thumbnail.
        val pages = (1..edition.pages).joinToString("") { page ->
            """<item><id>a$page</id><title>Article $page</title><page><guid>${UUID.nameUUIDFromBytes("${edition.uuid}/$page".toByteArray())}</guid><analytics_id>page-$page</analytics_id>
               <verticalpage width="300" height="400">${if (edition.contentData == null) "<ppreview>file://pages/$page.png</ppreview>" else
                   "<mdf>file://pages/$page.mdf</mdf><bitmap_store>file://pages/$page.bs</bitmap_store><text_store>file://pages/$page.ts</text_store>" +
                   "<content_data>file://pages/$page.json.gz</content_data><thumbnail width=\"300\" height=\"400\">file://pages/$page.png</thumbnail>"}
               </verticalpage></page></item>"""
        }
        // The date and versions match the catalog row of the same edition: 05:00 UTC, metadata and
        // package version 1.
        val metadata = """<?xml version="1.0" encoding="UTF-8"?>
            <issue guid="${edition.uuid}" zoom_enabled="1" use_spreads="true" maximum_zoom_factor="4"
                published_date="${edition.date} 05:00:00 +0000" display_type="png" product_name="Daily" product_tag="${edition.product}"
                product="fi.example.daily" metadata_version="1" package_version="1">
              <prerenderportraitsize_unzoomed/><issuedescription>${edition.name}</issuedescription><items>$pages</items>
            </issue>"""
        val tar = ByteArrayOutputStream()
        TarArchiveOutputStream(tar).use { out ->
            fun entry(name: String, bytes: ByteArray) {
                // The size has to be in the entry before its bytes are written.
                out.putArchiveEntry(TarArchiveEntry(name).apply { size = bytes.size.toLong() })
                out.write(bytes)
                out.closeArchiveEntry()
            }
            for (page in 1..edition.pages) {
                // Each page gets its own colour, e.g. page 1 is rgb(40, 195, 160). Channels stay
                // within 0..255 only up to 4 pages.
                entry("pages/$page.png", png(Color.rgb(page * 40, 255 - page * 60, 160), 300, 400))
                if (edition.contentData != null) {
                    // the MDF files are read by the native renderer only, which this host lacks
                    for (suffix in listOf("mdf", "bs", "ts")) entry("pages/$page.$suffix", ByteArray(0))
                    // The content data is served gzipped, as its .json.gz name says.
                    entry("pages/$page.json.gz", ByteArrayOutputStream().also { GZIPOutputStream(it).use { gz -> gz.write(edition.contentData.toByteArray()) } }.toByteArray())
                }
            }
        }
        // Metadata and archive are both encrypted with the same key and IV.
        server.put("/editions/${edition.uuid}.xml", "application/octet-stream", encrypted(metadata.toByteArray()))
        server.put("/editions/${edition.uuid}.tar", "application/octet-stream", encrypted(tar.toByteArray()))
        server.put(
            "/downloadinfo/${edition.uuid}", "application/json",
            """{"archive_url": "$baseUrl/editions/${edition.uuid}.tar", "metadata_url": "$baseUrl/editions/${edition.uuid}.xml",
               "variant_name": "png", "metadata_version": 1, "package_version": 1, "key": "$keyHex", "source_iv": "$ivHex"}""",
        )
    }

    /**
     * The default size is 30x40, the cover size in the catalog.
     */
    private fun png(color: Int, width: Int = 30, height: Int = 40): ByteArray =
        ByteArrayOutputStream().also { out ->
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
                .compress(Bitmap.CompressFormat.PNG, 100, out)
        }.toByteArray()

    // Edition files are AES/CBC without padding; the XML is padded with spaces to whole blocks
    private fun encrypted(bytes: ByteArray): ByteArray {
        // Pads to a whole 16-byte block: 100 bytes get 12 spaces to make 112; with 96 the outer %
        // 16 adds none.
        val padded = bytes + ByteArray((16 - bytes.size % 16) % 16) { ' '.code.toByte() }
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(hex(keyHex), "AES"), IvParameterSpec(hex(ivHex)))
        return cipher.doFinal(padded)
    }

    /**
     * Two hex digits per byte: the 32 digits of the key give 16 bytes, an AES-128 key.
     */
    private fun hex(value: String) = value.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
