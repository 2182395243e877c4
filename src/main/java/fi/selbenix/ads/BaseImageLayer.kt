/*
 * Image view that starts loading its file at construction, decoding it in the fs coroutine context
 * and then setting the bitmap on the main scope. Dispose clears the drawable and cancels the load
 * job.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BitmapFactory

import androidx.appcompat.widget.AppCompatImageView

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext

import java.io.File

import kotlinx.coroutines.Job

@SuppressLint("ViewConstructor")
open class BaseImageLayer(context: Context, imageFile: File) : AppCompatImageView(context, null), NativeContentLayer {
    private var loadJob: Job? = null

    init {
        loadImage(imageFile)
    }

    private fun loadImage(imageFile: File) = Scopes.main.launchWithOuterScope {
        val bitmap = if (imageFile.exists()) {
            withOuterScopeContext(CoroutineContexts.fs) {
                BitmapFactory.decodeFile(
                    imageFile.absolutePath,
                    BitmapFactory.Options().apply {
                        // Treats the file as 480 dpi art, so on a 240 dpi screen BitmapFactory
                        // decodes it at half width and height.
                        inDensity = 480
                        inTargetDensity = resources.displayMetrics.densityDpi
                    }
                )
            }
        } else {
            // A missing file yields a null bitmap, which clears any image shown.
            null
        }
        setImageBitmap(bitmap)
        requestLayout()
    }.also { loadJob = it }

    override fun dispose() {
        setImageDrawable(null)
        loadJob?.cancel()
        loadJob = null
    }
}
