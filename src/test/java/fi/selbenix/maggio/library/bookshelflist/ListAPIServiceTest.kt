package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.waitOnMainLooper
import android.app.Application
import fi.selbenix.common.JsonSerialization
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.common.urldownload.URLDownloadQueue
import fi.selbenix.standin.StandInServer
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ListAPIServiceTest {
    private val server = StandInServer()
    private val disposeBag = CompositeDisposable()
    /**
     * A JWT-shaped token: unpadded base64url of a header and of a payload naming a subject, joined
     * by a dot, plus a literal last part.
     */
    private val signedInToken = listOf("""{"alg":"none"}""", """{"sub":"reader-1"}""")
        .joinToString(".") { Base64.getUrlEncoder().withoutPadding().encodeToString(it.toByteArray()) } + ".signature"

    @Before
    fun setUp() {
        server.begin()
    }

    @After
    fun tearDown() {
        disposeBag.dispose()
        server.stop()
    }

    /**
     * A null token stands for no signed-in reader; the lambda given to ListAPI returns it on every
     * call. The list name "saved" matches the key under data in the served lists and the PUT path
     * /lists/saved/<id>.
     */
    private fun service(token: String?): ListAPIService {
        val parser = ListAPIParser(JsonSerialization.default)
        val api = ListAPI(server.baseUrl() + "/lists", JsonSerialization.default) { token }
        val queue = URLDownloadQueue("list api", RuntimeEnvironment.getApplication())
        return ListAPIService(
            "saved",
            10,
            ListAPINetworking(api, UrlSingleFactory.make(queue), parser),
            parser,
            ListAPICache(File(RuntimeEnvironment.getApplication().cacheDir, "saved-list")),
            disposeBag = disposeBag,
        )
    }

    private fun awaitOnMainLooper(condition: () -> Boolean) = waitOnMainLooper(20_000, condition)

    /**
     * Builds the /lists answer: savedList("a1") gives {"data": {"saved": [{"id": "a1"}], "other":
     * [{"id": "x"}]}}, and the "other" item must never show up in the service state.
     */
    private fun savedList(vararg ids: String) =
        """{"data": {"saved": [${ids.joinToString { """{"id": "$it"}""" }}], "other": [{"id": "x"}]}}"""

    @Test
    fun anArticleSavedToTheListIsPutWithTheTokenAndTheListIsReadBack() {
        server.put("/lists", "application/json", savedList("a1"))
        val service = service(signedInToken)
        service.update()
        // Waits for the first fetch of /lists to fill the state.
        awaitOnMainLooper { service.state.getComputedItems() == setOf(ListAPIItem("a1")) }

        // Both answers are put before add, so the PUT and the fetch that follows it find them.
        server.put("/lists/saved/a2", "application/json", "{}")
        server.put("/lists", "application/json", savedList("a1", "a2"))
        service.add("a2")
        // The pending addition counts at once
        assertEquals(setOf(ListAPIItem("a1"), ListAPIItem("a2")), service.state.getComputedItems())

        // An empty operation queue and a second GET of /lists mean the PUT has finished and the
        // list was read again.
        awaitOnMainLooper { service.state.operations.isEmpty() && server.received("/lists").size == 2 }
        // items now holds the list the server answered, not only the computed view with pending
        // changes.
        awaitOnMainLooper { service.state.items == setOf(ListAPIItem("a1"), ListAPIItem("a2")) }
        val put = server.received("/lists/saved/a2").single()
        assertEquals("PUT", put.method)
        assertEquals("Bearer $signedInToken", put.headers["authorization"])
    }

    @Test
    fun withoutASignedInReaderSavingFailsAsAuthenticationRequiredAndNothingIsSent() {
        val service = service(null)
        val failures = mutableListOf<Failure>()
        // Failures are collected before add because the assertions follow add without any wait.
        disposeBag.add(service.events.subscribe { if (it is Event.ServiceFailure) failures.add(it.error) })

        service.add("a1")

        assertTrue(failures.single() is Failure.AuthenticationRequired)
        assertEquals(emptySet<ListAPIItem>(), service.state.getComputedItems())
        // received with no path counts every request, so neither a PUT nor a list fetch went out.
        assertEquals(0, server.received().size)
    }
}
