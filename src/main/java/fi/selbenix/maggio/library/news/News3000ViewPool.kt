/*
 * Keeps separate stacks of reusable frame, image, gradient, label, video and card views so that
 * news layouts can take views instead of creating them. Each dequeue method pops the most recently
 * returned view or builds a new one when its stack is empty. returnViewHierarchy takes a finished
 * view tree, returns the children of container views before the container, and sends each view to
 * the return method for its type. Those methods detach the view, reset what it showed, and keep it
 * only while that stack holds fewer than the cap. Every pool operation asserts that it runs on the
 * main thread, because the stacks are plain unsynchronized lists.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import androidx.core.view.children
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.ads.BannerAdView
import fi.selbenix.maggio.library.n3k.removeFromParent

internal class News3000ViewPool(private val context: Context) {
    /**
     * The cap applies to each stack separately, so up to 20 views of each kind are kept.
     */
    private val cacheLimit = 20

    private val views = mutableListOf<FrameLayout>()
    private fun returnView(frame: FrameLayout) {
        Assertions.assertMainThread()
        // The view is detached before the cap check, so a view that is dropped still leaves its
        // parent.
        frame.removeFromParent()
        if (views.size >= cacheLimit) return
        frame.setBackgroundColor(Color.TRANSPARENT)
        views.add(frame)
    }

    fun dequeueView(): FrameLayout {
        Assertions.assertMainThread()
        return if (views.isEmpty()) {
            // New frames are PlainFrameLayout, the type that returnViewHierarchy recognizes and
            // sends back to this stack.
            PlainFrameLayout(context)
        } else {
            views.removeAt(views.lastIndex)
        }
    }

    private val imageViews = mutableListOf<NewsImageView>()
    private fun returnImageView(view: NewsImageView) {
        Assertions.assertMainThread()
        view.removeFromParent()
        // cancel runs before the cap check, so even image views that are not kept are cancelled.
        view.cancel()
        if (imageViews.size >= cacheLimit) return
        view.imageView.setImageDrawable(null)
        view.imageView.setBackgroundColor(Color.TRANSPARENT)
        imageViews.add(view)
    }

    fun dequeueImageView(): NewsImageView {
        Assertions.assertMainThread()
        return if (imageViews.isEmpty()) {
            NewsImageView(context)
        } else {
            imageViews.removeAt(imageViews.lastIndex)
        }
    }

    private val gradientViews = mutableListOf<GradientView>()
    private fun returnGradientView(view: GradientView) {
        Assertions.assertMainThread()
        view.removeFromParent()
        if (gradientViews.size >= cacheLimit) return
        gradientViews.add(view)
    }

    fun dequeueGradientView(): GradientView {
        Assertions.assertMainThread()
        return if (gradientViews.isEmpty()) {
            GradientView(context)
        } else {
            gradientViews.removeAt(gradientViews.lastIndex)
        }
    }

    private val wrappedLabels = mutableListOf<LabelWrapper>()
    private fun returnWrappedLabel(view: LabelWrapper) {
        Assertions.assertMainThread()
        view.removeFromParent()
        if (wrappedLabels.size >= cacheLimit) return

        view.label.text = null
        view.setBackgroundColor(Color.TRANSPARENT)
        wrappedLabels.add(view)
    }

    fun dequeueLabelWrapper(): LabelWrapper {
        Assertions.assertMainThread()
        return if (wrappedLabels.isEmpty()) {
            LabelWrapper(context)
        } else {
            wrappedLabels.removeAt(wrappedLabels.lastIndex)
        }
    }

    private val videoViews = mutableListOf<NewsVideoView>()
    private fun returnVideoView(view: NewsVideoView) {
        Assertions.assertMainThread()
        view.removeFromParent()
        view.cancel()
        if (videoViews.size >= cacheLimit) return

        // recycle runs only for views that are kept; dropped video views are only detached and
        // cancelled.
        view.recycle()
        videoViews.add(view)
    }

    fun dequeueVideoView(): NewsVideoView {
        Assertions.assertMainThread()
        return if (videoViews.isEmpty()) {
            NewsVideoView(context)
        } else {
            videoViews.removeAt(videoViews.lastIndex)
        }
    }

    private val styleViews = mutableListOf<PlainCardView>()
    private fun returnStyleView(view: PlainCardView) {
        Assertions.assertMainThread()
        view.removeFromParent()
        if (styleViews.size >= cacheLimit) return

        // Clears all card styling so the next user starts from a plain card.
        view.setCardBackgroundColor(Color.TRANSPARENT)
        view.radius = 0f
        view.borderColor = null
        view.borderWidth = null

        styleViews.add(view)
    }

    fun dequeueStyleView(): PlainCardView {
        Assertions.assertMainThread()
        return if (styleViews.isEmpty()) {
            PlainCardView(context)
        } else {
            styleViews.removeAt(styleViews.lastIndex)
        }
    }

    /**
     * Returns the given view to the pool. For container views, their children are returned
     * recursively first.
     */
    fun returnViewHierarchy(view: View) {
        // The first matching branch wins. A BannerAdView or a view of any other type is neither
        // detached nor pooled.
        when (view) {
            is BannerAdView -> {
                // BannerAdView is not pooled
            }
            is GradientView -> {
                returnGradientView(view)
            }
            is NewsImageView -> {
                returnImageView(view)
            }
            is LabelWrapper -> {
                returnWrappedLabel(view)
            }
            is PlainCardView -> {
                // The children are copied first because returning a child removes it from this
                // view, which would change the list during iteration.
                view.children.toList().forEach { child ->
                    returnViewHierarchy(child)
                }
                returnStyleView(view)
            }
            is PlainFrameLayout -> {
                view.children.toList().forEach { child ->
                    returnViewHierarchy(child)
                }
                returnView(view)
            }
            is NewsVideoView -> {
                returnVideoView(view)
            }
        }
    }
}
