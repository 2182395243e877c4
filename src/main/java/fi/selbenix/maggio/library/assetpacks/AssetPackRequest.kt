/*
 * Downloads an asset pack manifest and its assets into a folder named from the manifest URL under
 * baseDir, then reports the outcome through a stored callback. requestAssetPack stores the
 * completion, then on the file-system executor works out the manifest path and assets dir, creates
 * the dir and starts the fetch with this object as delegate. The fail and success delegate
 * callbacks clear the download reference and post the completion on the callback queue, which
 * clears it after calling it. isNewest is true only on success.
 */
package fi.selbenix.maggio.library.assetpacks

import android.util.DisplayMetrics
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.async.RunnableHandlerQueue
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.richiefetch.download.Download
import fi.selbenix.common.utils.RichieErrorReporting
import java.io.File
import java.util.concurrent.Executor

class AssetPackRequest(
    private val manifestUrl: String,
    private val baseDir: String,
    private val fetch: Fetch,
    private val displayDpiScale: Float,
    private val drawableTargetDensity: DisplayMetrics
) : Download.DownloadDelegate {

    /**
     * Completions are posted here instead of running on the executor or download thread.
     */
    private val callbackQueue: RunnableQueue = RunnableHandlerQueue().newQueue()
    private val backgroundExecutor: Executor = ExecutorPool.fsExecutor

    /**
     * Held from requestAssetPack until a delegate callback or dir failure posts it, then set to
     * null after it is invoked.
     */
    private var completion: ((assetPack: AssetPack?, isNewest: Boolean) -> Unit)? = null
    private var download: Download? = null

    /**
     * Uses the same URL-derived name as the manifest file plus "-assets", so manifest "X" sits
     * beside dir "X-assets" under baseDir; OldAssetPackCleaner depends on this pairing.
     */
    private fun assetsDirPath(): String {
        val assetsDirRelativePath =
            SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl) + "-assets"
        return File(baseDir, assetsDirRelativePath).absolutePath
    }

    private fun manifestFilePath(): String {
        val manifestFilename = SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(manifestUrl)
        if (manifestFilename == null) {
            RichieErrorReporting.sendErrorReport(
                "Could not generate manifest filename",
                "Context", mapOf(Pair("URL", manifestUrl))
            )
            return ""
        }

        return File(baseDir, manifestFilename).absolutePath
    }

    fun requestAssetPack(completion: (assetPack: AssetPack?, isNewest: Boolean) -> Unit) {
        this.completion = completion
        backgroundExecutor.execute {
            val manifestPath = manifestFilePath()
            val assetsDirPath = assetsDirPath()

            val assetsDir = File(assetsDirPath)
            // The exists check comes first because mkdirs returns false for a dir that already
            // exists, which would wrongly count as a failure.
            if (!assetsDir.exists() && !assetsDir.mkdirs()) {
                RichieErrorReporting.sendErrorReport(
                    "Could not create asset pack dir",
                    "Extra info",
                    mapOf(Pair("Asset dir", assetsDir))
                )

                callbackQueue.post {
                    this.completion?.invoke(null, false)
                    this.completion = null
                }

                return@execute
            }

            // The returned Download is kept until onDownloadFail or onDownloadSuccess clears it;
            // both report back to this object as delegate.
            download = fetch.startDownloadingManifest(manifestUrl, manifestPath, assetsDirPath, this)
        }
    }

    // DownloadDelegate
    override fun onDownloadFail(download: Download, e: Exception) {
        this.download = null

        callbackQueue.post {
            completion?.invoke(null, false)
            completion = null
        }
    }

    override fun onDownloadProgress(download: Download, downloaded: Long, total: Long) {
        // Not used
    }

    override fun onDownloadSuccess(download: Download) {
        this.download = null

        // The pack is built from the recomputed assets dir path, not from anything on the
        // Download.
        val pack = AssetPack(assetsDirPath(), drawableTargetDensity, displayDpiScale)
        callbackQueue.post {
            completion?.invoke(pack, true)
            completion = null
        }
    }

    override fun onFileDownloadedToRelativePath(download: Download, fileRelativePath: String) {
        // Not used
    }

    companion object {
        const val MAGGIO_ASSETS_DIR = "MaggioAssets"
    }
}
