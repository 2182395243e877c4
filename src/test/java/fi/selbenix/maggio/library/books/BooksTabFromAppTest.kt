/*
 * Starts the app with a config that splits its tabs into a news group and a books group, in a
 * build without the books module. The test checks that the books tab opens an empty
 * BooksContainerFragment while the bottom bar keeps both groups. The config is the start config
 * with a tab_groups entry spliced in as its first key.
 */
package fi.selbenix.maggio.library.books

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.maggio.library.AppStart
import fi.selbenix.maggio.library.Dependencies
import fi.selbenix.standin.StandInServer
import fi.selbenix.waitOnMainLooper
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A books tab in the started app (the folder `start`, in two bottom tab groups), built without the books module. */
@RunWith(RobolectricTestRunner::class)
class BooksTabFromAppTest {
    companion object {
        private val folder = File("start")
        private val server = StandInServer(folder, 0)

        @BeforeClass
        @JvmStatic
        fun startServer() {
            AppStart.serve(server)
            // The fragment ends in a comma so that, once inserted after the opening brace, the
            // rest of the start config follows as further keys.
            val groups = """"tab_groups": [{"name": "News", "icon": "news", "tabs": ["frontpage"]},
                {"name": "Audiobooks", "icon": "books", "type": "books", "books_tabs": ["library"]}],"""
            // replaceFirst changes only the first "{", the start of the top-level object.
            val config = AppStart.startConfig(server).replaceFirst("{", "{$groups")
            server.put("/config/v1", "application/json", config)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            AppStart.stop(server)
        }
    }

    @Test
    @Config(instrumentedPackages = ["fi.selbenix.standin.books"])
    fun theBooksTabOpensEmptyAndTheAppGoesOn() {
        // Checked first, so a build that does have the books module fails here and not in a later
        // assertion.
        assertFalse(Dependencies.INSTANCE.hasBooks)
        val library = AppStart.library()
        val root = library.window.decorView
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        // the News group shows its front page tab
        waitOnMainLooper(60_000) { root.draw(frame); AppStart.texts(root).containsAll(listOf("Audiobooks", server.baseUrl() + "/front.html")) }
        // single fails unless exactly one bottom bar is shown.
        val bottomBar = AppStart.views(root).filterIsInstance<BottomNavigationView>().single()
        // The bar's child with id 1 is taken as the Audiobooks group's item.
        bottomBar.findViewById<ViewGroup>(1).performClick()

        // each tab's fragment stands in a tab fragment of its own
        val books = library.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.single { it is BooksContainerFragment }
        waitOnMainLooper(30_000) { root.draw(frame); books.requireView().isShown }
        // the container stays empty: no book library to show in it
        assertEquals(0, (books.requireView() as ViewGroup).childCount)
        // Both groups stay in the bar in config order, so the missing module removes no group.
        assertEquals(listOf("News", "Audiobooks"), AppStart.texts(bottomBar))
    }
}
