/*
 * Merges feed data with text downloaded from every configured URL, using a script asset. merge
 * reads the script, builds a MergeCallerMerge from the data and script, and waits for urlsSingle
 * to combine all downloads. It then switches to the scheduler and hands the list of texts to the
 * merger. Download errors, timeouts, bad statuses and invalid UTF-8 become Failure subtypes, and
 * tryMerge falls back to the original data on any error.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.UrlDownloadRequest
import fi.selbenix.common.rx.UrlSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import io.reactivex.Scheduler
import io.reactivex.Single
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

class MergeCaller
    (
    private val assetAccess: MergeAssetAccess,

    private val config: NewsFeedMergeConfiguration,

    private val makeMerge: (source: String, script: String) -> MergeCallerMerge = {
            source, script ->
        MergeCallerMerge.javascriptEngine(source, script)
    },
    private val scheduler: Scheduler,
    private val urlSingleFactory: UrlSingleFactory
) {
    sealed class Failure : Exception() {
        data class AssetNotFound(val name: String) : Failure()
        data class JSException(val error: Throwable) : Failure()
        data class MergeDataBadFormat(val url: URL) : Failure()
        object MergeFailure : Failure()
        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()
        data class NetworkError(val error: Throwable) : Failure()
        data class TimedOut(val url: URL) : Failure()
    }

    fun merge(data: String): Single<String> {
        // A missing asset comes back as an error Single rather than a thrown exception, so
        // tryMerge can still return the original data.
        val script = assetAccess.data(config.functionAsset)?.toString(Charset.forName("UTF-8")) ?: return Single.error(
            Failure.AssetNotFound(config.functionAsset)
        )
        val merger = makeMerge(data, script)
        // observeOn makes the merger's function run on the injected scheduler, not on the thread
        // that finished the downloads.
        return urlsSingle().observeOn(scheduler).flatMap(merger.merge)
    }

    fun tryMerge(data: String): Single<String> {
        return merge(data).doOnError {
            Log.warn("Error during merge, returning original data: ${it}")
        }.onErrorReturnItem(data)
    }

    fun urlSingle(url: URL): Single<String> {
        // config.timeout is in seconds, so a value of 10 gives a 10000 ms request timeout. The
        // outer timeout of the same length turns a stall into TimedOut(url).
        return urlSingleFactory.makeMemorySingle(
            UrlDownloadRequest(url = url, timeoutMs = config.timeout * 1000)
        ).onErrorResumeNext { Single.error(Failure.NetworkError(it)) }.timeout(
            config.timeout.toLong(), TimeUnit.SECONDS, scheduler, Single.error(
                Failure.TimedOut(url)
            )
        ).flatMap {
            // Redirect codes up to 399 count as success. A 404 becomes MergeUrlBadStatus(url,
            // 404).
            if (it.statusCode in 200..399) {
                val validText = it.bytes.asOptionalUTF8() ?: return@flatMap Single.error(Failure.MergeDataBadFormat(url))
                return@flatMap Single.just(validText)
            } else {
                return@flatMap Single.error(Failure.MergeUrlBadStatus(url, it.statusCode))
            }
        }
    }

    fun urlsSingle(): Single<List<String>> {
        // zip fails as soon as any one download fails, so a single bad URL fails the whole merge.
        return Single.zip(config.urls.map { urlSingle(it) }) { results ->
            results.mapNotNull { it as? String }
        }
    }
}

/** The bytes as UTF-8 text, or null when they are not valid UTF-8. */
private fun ByteArray.asOptionalUTF8(): String? =
    try {
        // REPORT makes malformed or unmappable bytes throw CharacterCodingException instead of
        // being replaced silently.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(this))
            .toString()
    } catch (e: CharacterCodingException) {
        null
    }
