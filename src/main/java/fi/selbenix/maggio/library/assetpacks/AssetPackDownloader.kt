/*
 * Downloads an asset pack for a URL, checks that its assets directory has at least one entry, and
 * then publishes it to the shared AssetPackSource. Requests are kept per URL as cached Singles, so
 * repeated calls share one download and its result. A false result is dropped so that the next
 * call retries. Once a pack passes, the old-pack cleaner is asked to clean the other packs.
 */
package fi.selbenix.maggio.library.assetpacks

import android.content.Context

import fi.selbenix.common.Helpers
import fi.selbenix.common.richiefetch.Fetch
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.utils.RichieErrorReporting
import io.reactivex.Single

import java.io.File

class AssetPackDownloader(
    private val context: Context,
    private val fetch: Fetch,
    private val assetPackSource: AssetPackSource,
) {

  private val requests = linkedMapOf<String, Single<Boolean>>()

  private val oldAssetPackCleaner = OldAssetPackCleaner()

  fun downloadAssetPack(url: String?): Single<Boolean> {
    // A null or blank URL injects the empty pack and reports success at once, without any
    // download.
    val cleanedURL = url?.takeIf { it.isNotBlank() }
    if (cleanedURL == null) {
      assetPackSource.injectAssetPack(AssetPack.noAssetPack())
      return Single.just(true)
    } else {
      // Reusing the stored Single makes duplicate calls for one URL share a single request.
      return requests[cleanedURL]
          ?: run {
            val assetPackRootPath = assetPackRootFolder(context).absolutePath
            val request =
                AssetPackRequest(
                    cleanedURL,
                    assetPackRootPath,
                    this.fetch,
                    displayDpiScale = Helpers.getDisplayDpiScale(context),
                    context.resources.displayMetrics,
                )

            // Single.create is lazy and cache() replays the first result, so the download starts
            // on the first subscription and runs once for all subscribers.
            val single = performAssetPackRequest(request, cleanedURL).cache()

            val wrappedSingle =
                single
                    .doOnSuccess {
                      // Only a false result evicts the entry; a true result stays cached for later
                      // calls.
                      if (!it) {
                        requests.remove(cleanedURL)
                      }
                    }
                    .also { requests[cleanedURL] = it }

            return wrappedSingle
          }
    }
  }

  private fun performAssetPackRequest(request: AssetPackRequest, url: String): Single<Boolean> {
    return Single.create { emitter ->
      request.requestAssetPack { assetPack, success ->
        var sanityCheckSuccess = success

        // The sanity check runs only when the request reports success with a non-null pack.
        if (assetPack != null && sanityCheckSuccess) {
          sanityCheckSuccess = sanityCheckAssetPack(url, assetPack)

          if (sanityCheckSuccess) {
            assetPackSource.injectAssetPack(assetPack)
          }
        }

        if (sanityCheckSuccess) {
          oldAssetPackCleaner.cleanOtherAssetPacks(assetPack)
        }

        emitter.onSuccessIfNotDisposed(sanityCheckSuccess)
      }
    }
  }

  private fun sanityCheckAssetPack(
      url: String,
      assetPack: AssetPack,
  ): Boolean {
    val assetsDir = assetPack.assetsDirFile
    val directoryExists = assetsDir.exists()
    // The value -1 marks listFiles returning null, which is distinct from 0 for an existing empty
    // directory; both fail the check.
    val filesInDirectory = assetsDir.listFiles()?.size ?: -1
    val isValid = directoryExists && filesInDirectory >= 1
    if (!isValid) {
      RichieErrorReporting.sendErrorReport(
          "Invalid asset pack received",
          "Extra info",
          mapOf(
              "URL" to url,
              "Asset pack dir" to assetPack.assetsDir,
              "Directory exists" to directoryExists,
              "Files in directory" to filesInDirectory,
          ))
    }

    return isValid
  }

  companion object {

    @JvmStatic
    fun assetPackRootFolder(context: Context): File = File(context.filesDir, "MaggioAssets")
  }
}
