/*
 * Picasso Callback that cancels the stored token when a load succeeds and leaves it untouched on
 * error.
 */
package fi.selbenix.maggio.library.news

import com.squareup.picasso.Callback

class News3000LayoutViewProviderShowItemsClosure3x1x1x2x1(
    private val cancelToken: CancelToken,
) : Callback {
    override fun onSuccess() {
        cancelToken.cancel()
    }

    override fun onError(e: Exception?) {
    }
}
