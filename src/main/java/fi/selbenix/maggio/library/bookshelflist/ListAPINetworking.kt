/*
 * Builds list API requests and runs them as RxJava Singles, turning download failures and
 * non-success status codes into typed Failure errors. Callers first build a request with one of
 * the make methods, which can throw before any network work starts, then pass it to getAll, add or
 * delete. getAll decodes the body as UTF-8, parses it, and keeps the raw string next to the parsed
 * list.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import io.reactivex.Single
import java.net.MalformedURLException
import kotlin.text.Charsets

class ListAPINetworking(
    private val api: ListAPI,
    private val requestFactory: UrlSingleFactory,
    private val bookshelfListParser: ListAPIParser,
) {
    /**
     * These methods only forward to ListAPI, so their declared exceptions are thrown synchronously
     * to the caller rather than through a Single.
     */
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeGetAllRequest(): UrlDownloadRequest = api.getAllRequest()
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeAddRequest(add: Operation.Add): UrlDownloadRequest = api.addRequest(add.list, add.item, add.body)
    @Throws(AuthenticationNotFoundException::class, MalformedURLException::class)
    fun makeDeleteRequest(delete: Operation.Delete): UrlDownloadRequest = api.deleteRequest(delete.list, delete.item)

    fun getAll(request: UrlDownloadRequest): Single<ListAPIDataContainer> {
        // onErrorResumeNext sits before flatMap, so only errors from the download become
        // NetworkError, and errors raised inside flatMap pass through unchanged.
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error ->
                Single.error(Failure.NetworkError(Operation.GetAll, error))
            }
            .flatMap { response ->
                when (response.statusCode) {
                    // Only exactly 200 succeeds here, while add and delete accept any 2xx; for
                    // example, 204 gives BadStatus.
                    200 -> {
                        try {
                            val stringData = response.bytes.toString(Charsets.UTF_8)
                            val list = bookshelfListParser.parse(stringData)
                            Single.just(ListAPIDataContainer(list, stringData))
                        } catch (error: Exception) {
                            Single.error(Failure.BadData(Operation.GetAll, error))
                        }
                    }
                    else -> Single.error(Failure.BadStatus(Operation.GetAll, response.statusCode))
                }
            }
    }

    fun add(add: Operation.Add, request: UrlDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error ->
                Single.error(Failure.NetworkError(add, error))
            }
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..299 -> Single.just(Unit)
                    else -> Single.error(Failure.BadStatus(add, response.statusCode))
                }
            }
    }

    fun delete(delete: Operation.Delete, request: UrlDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error ->
                Single.error(Failure.NetworkError(delete, error))
            }
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..299 -> Single.just(Unit)
                    else -> Single.error(Failure.BadStatus(delete, response.statusCode))
                }
            }
    }
}
