/*
 * Loads remote images into an ImageView through the Picasso instance that Provider delivers
 * asynchronously. The loads decode to RGB_565 bitmaps and show a loading drawable, then an error
 * drawable if the load fails. A further helper builds a DisplayResolution for a context's display.
 */
@file:JvmName("ImageLoading")

package fi.selbenix.maggio.library.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.InsetDrawable
import android.widget.ImageView
import fi.selbenix.common.IntSize
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.getDrawableCompat
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.reader.util.DisplayResolution

internal fun loadImageWithPlaceholders(url: String, imageView: ImageView) {
    // The request is built inside the subscription, so it starts only once Provider's single has
    // delivered the Picasso holder.
    Provider.picasso.single.subscribeBy { m ->
        m.picasso.load(url)
            .config(Bitmap.Config.RGB_565)
            .placeholder(R.drawable.image_loading_indicator)
            .error(R.drawable.image_loading_error)
            .into(imageView)
    }
}

internal fun loadImageWithPlaceholders(resources: Resources, url: String, size: IntSize, imageView: ImageView) {
    // Nothing is loaded when the indicator drawable is unavailable. Each inset is half the spare
    // space: a 200x100 target and a 48x48 indicator give insets of 76 horizontally and 26
    // vertically, so the placeholder measures 200x100 with the indicator centred.
    val originalDrawable = resources.getDrawableCompat(R.drawable.image_loading_indicator) ?: return
    // Center the loading indicator within the target size
    val drawable = InsetDrawable(
        originalDrawable,
        size.width / 2 - originalDrawable.intrinsicWidth / 2,
        size.height / 2 - originalDrawable.intrinsicHeight / 2,
        size.width / 2 - originalDrawable.intrinsicWidth / 2,
        size.height / 2 - originalDrawable.intrinsicHeight / 2,
    )

    Provider.picasso.single.subscribeBy { m ->
        m.picasso.load(url)
            .config(Bitmap.Config.RGB_565)
            .placeholder(drawable)
            .error(R.drawable.image_loading_error)
            .into(imageView)
    }
}

fun displayResolution(context: Context): DisplayResolution {
    // The !! throws a NullPointerException when AndroidVersionUtils.display returns null.
    return DisplayResolution(AndroidVersionUtils.display(context)!!, context)
}
