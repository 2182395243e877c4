/*
 * Supplies ViewPager pages for a photo gallery, each with a zoomable photo and its caption. Every
 * page passes the photo's tap, swipe-to-dismiss and dismiss-progress events back to the caller's
 * lambdas. While captions are visible, it also fades the caption as a dismiss swipe progresses.
 * Images load asynchronously through a Picasso instance delivered by a Single, using a scaled URL
 * when the photo allows it.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import com.squareup.picasso.Picasso

import fi.selbenix.common.Helpers
import fi.selbenix.common.rx.success
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import io.reactivex.Single

import java.util.ArrayList

internal class PhotoGalleryPageAdapter (
    private val context: Context,
    private val photoGallery: ArrayList<NewsPhoto>,
    private val tapListener: () -> Unit,
    private val captionVisibility: () -> Int,
    private val dismissListener: () -> Unit,
    private val dismissProgressListener: (Float) -> Unit
) : PagerAdapter() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Loading waits on this Single, so an image is requested only after the gallery's Picasso
     * instance has been delivered.
     */
    private val picasso: Single<Picasso> = Provider.picasso.single.map { it.photoGalleryPicasso }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(R.layout.m_photo_gallery_item, container, false)
        // The pager expects instantiateItem to attach the page itself; the returned view is the
        // key later compared in isViewFromObject and removed in destroyItem.
        container.addView(view)
        val photoView = view.findViewById<ZoomImageView>(R.id.m_gallery_photo)
        val captionContainer = view.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
        val captionView = view.findViewById<TextView>(R.id.m_gallery_photo_caption)

        // Visibility is read when each page is built, so pages created later match the caption
        // state at that moment.
        captionContainer.alpha = if (captionVisibility() == View.VISIBLE) {
            1.0f
        } else {
            0.0f
        }

        val photo = photoGallery[position]
        photoView.setOnClickListener { tapListener() }
        photoView.isSwipeToDismissEnabled = true
        photoView.setOnDismiss { dismissListener() }
        photoView.setDismissProgressListener { progress ->
            if (captionVisibility() == View.VISIBLE) {
                // For example, a dismiss progress of 0.25 leaves the caption at alpha 0.75.
                captionContainer.alpha = 1.0f - progress
            }

            dismissProgressListener(progress)
        }

        loadImage(photoView, photo)
        captionView.text = photo.caption
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) = container.removeView(`object` as View)

    override fun getCount() = this.photoGallery.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

    private fun loadImage(imageView: ImageView, photo: NewsPhoto) {
        val url = imageUrlForPhotoGallery(this.context, photo)
        this.picasso.success { picasso: Picasso ->
            picasso.load(url)
                .config(Bitmap.Config.RGB_565)
                .into(imageView)
        }
    }
}

/**
 * A scalable photo is requested fitted into a square sized to the largest display dimension in dp,
 * at the ceiled density scale; otherwise the original URL is used unchanged.
 */
fun imageUrlForPhotoGallery(context: Context, photo: NewsPhoto) = when (photo.canScale) {
    true -> ScaledImageUrlProvider.scaledImageUrl(
        photo.url,
        Helpers.getSquaredMaxDisplayResolutionDP(context),
        Helpers.getDisplayDpiScaleCeiled(context),
        ScaledImageUrlProvider.ScaledImageMode.FIT
    )
    else -> photo.url
}
