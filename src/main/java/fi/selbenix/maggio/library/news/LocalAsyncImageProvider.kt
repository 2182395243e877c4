/*
 * Bundles two lookups, each taking a URL and asynchronously yielding an optional bitmap, into one
 * value callers can pass around.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Bitmap
import fi.selbenix.common.Optional
import io.reactivex.Single
import java.net.URL

class LocalAsyncImageProvider(
    val existingImage: (url: URL) -> Single<Optional<Bitmap?>>,
    val largestImageIgnoringQueryParameters: (url: URL) -> Single<Optional<Bitmap?>>,
)
