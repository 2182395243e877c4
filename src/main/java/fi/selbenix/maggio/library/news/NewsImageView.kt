/*
 * A card that holds one ImageView filling it, plus a replaceable token used as a Picasso tag so
 * that image loads still pending for this view can be dropped with cancel().
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.util.PicassoProvider
import io.reactivex.Single

internal class NewsImageView(context: Context) : CardView(context) {

    val imageView = ImageView(context)
    private val picasso: Single<PicassoProvider> = Provider.picasso.single
    var cancelToken: CancelToken = CancelToken()
        private set

    init {
        // addView must come first, because it gives imageView the layout params that the block
        // below then sets to fill the card.
        addView(imageView)

        imageView.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    fun cancel() {
        cancelToken.cancel()
        // blockingGet waits on the calling thread until the Picasso provider is available.
        picasso.blockingGet().picasso.cancelTag(cancelToken)
        // A fresh token keeps later loads apart from the cancelled ones.
        cancelToken = CancelToken()
    }
}
