/*
 * Builds a vertically paged native ad from a JSON config, turning each valid page entry into a
 * NativeView shown in a ViewPager2, with a TabLayout rotated along the right edge as the page
 * indicator. init configures the pager and the tab layout, then setupPages parses the config,
 * creates the page views, installs the adapter, attaches the mediator and styles the tabs. A page
 * transformer shifts pages by an amount taken from the image rects of neighbouring pages, and it
 * is reinstalled when the layout changes. Page changes go to the listener, and dispose releases
 * the pages and the pager hooks.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.children
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.SCROLL_STATE_IDLE
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.extensions.ifNotNullOrBlank
import fi.selbenix.common.extensions.isAlmostZero
import java.util.concurrent.Executor
import kotlin.math.min
import org.json.JSONObject

/**
 * The constructor takes all collaborators, so the view cannot be inflated from XML; ad, executor,
 * listener and the touch flag are passed on to every page view.
 */
@SuppressLint("ViewConstructor")
internal class NativeMultiPageView(context: Context,
                                   private val ad: Ad,
                                   private val adConfig: JSONObject,
                                   private val executor: Executor,
                                   private val listener: NativeView.Listener,
                                   private val isTouchInterceptionEnabled: Boolean) : FrameLayout(context), INativeView {

    /**
     * Disposes every page view first, then stops page callbacks and detaches the mediator so the
     * pager no longer drives the tabs.
     */
    override fun dispose() {
        nativeViews.forEach { it.dispose() }
        pager.unregisterOnPageChangeCallback(onPageChangeCallback)
        mediator.detach()
    }

    /**
     * Page views in pager order, shared by the adapter and the transformer; the transformer finds
     * a page's neighbours by its index in this list.
     */
    private val nativeViews: MutableList<NativeView> = mutableListOf()

    private val pager = ViewPager2(context)
    private val tabLayout = TabLayout(context)
    private val onPageChangeCallback = object : ViewPager2.OnPageChangeCallback() {

        // latestPage starts at 0, so the first selection of page 0 is not reported; after that,
        // only a different page triggers onPageChange.
        override fun onPageSelected(position: Int) {
            if (position != latestPage) {
                listener.onPageChange(position)
                latestPage = position
            }
        }
    }
    /**
     * The mediator creates one tab per adapter item; tabs get no text or icon, and their look
     * comes from the background set in setupPages.
     */
    private val mediator = TabLayoutMediator(tabLayout, pager, object : TabLayoutMediator.TabConfigurationStrategy {
        override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {
            // No-op
        }
    })
    private var latestPage = 0

    init {
        pager.apply {
            orientation = ViewPager2.ORIENTATION_VERTICAL
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            // Keeps one page on each side attached, so neighbouring pages already exist while
            // scrolling. Turning off clipping lets translated pages draw outside their bounds.
            offscreenPageLimit = 1
            clipToPadding = false
            clipChildren = false
            registerOnPageChangeCallback(onPageChangeCallback)
        }

        addView(pager)

        val displayResolution = Helpers.getDisplayResolution(context)
        // The shorter display side is the tab layout's width, because after the 90 degree rotation
        // that width runs vertically.
        val screenSize = min(displayResolution.width, displayResolution.height)

        tabLayout.apply {
            layoutParams = LayoutParams(screenSize, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL or Gravity.RIGHT
            }
            tabGravity = TabLayout.GRAVITY_CENTER
            setBackgroundColor(Color.TRANSPARENT)
            setSelectedTabIndicatorColor(Color.TRANSPARENT)
            setSelectedTabIndicator(null)
            rotation = 90f
            // Rotation happens about the view's centre, which sits screenSize/2 in from the right
            // edge. This shift moves the centre to the edge, minus 16dp. Example: screenSize 1080
            // at density 3 gives 540 - 48 = 492 px.
            translationX = (screenSize / 2f) - Helpers.convertDpToPixels(context, 16f)
        }

        addView(tabLayout)

        // Must run last, because setupPages attaches the mediator to the pager and tab layout
        // configured above.
        setupPages(adConfig)
    }

    private fun pageTransformer(): ViewPager2.PageTransformer {
        // position is the page's offset from the current page, in page heights: 0 for the current
        // page, negative above it, positive below it.
        return ViewPager2.PageTransformer { page, position ->
            val nativeView = page as? NativeView
                ?: return@PageTransformer

            val imageRect = nativeView.getImageRect()
                ?: return@PageTransformer

            val pageIndex = nativeViews.indexOf(nativeView)

            // Any state above idle means dragging or settling, so the page hides its scroll
            // indicator once the user starts moving.
            if (pager.scrollState > SCROLL_STATE_IDLE) {
                nativeView.hideScrollIndicator()
            }

            // For a page below the current one, the shift is its own image top plus half the space
            // under the previous page's image. Otherwise it is half the next image's top plus the
            // space under this page's image. A missing neighbour adds 0.
            val visibleImageTopHeight = if (position > 0f) {
                val prevView = nativeViews.getOrNull(pageIndex - 1)
                val prevImage = prevView?.getImageRect() ?: Rect()

                val topDiff: Int = if (prevView != null) {
                    ((prevView.getHeight() - prevImage.bottom) / 2)
                } else {
                    0
                }

                imageRect.top + topDiff
            } else {
                val bottomLevel = nativeViews.getOrNull(pageIndex + 1)?.getImageRect() ?: Rect()

                val bottomDiff: Int = nativeView.getHeight() - imageRect.bottom

                (bottomLevel.top / 2) + bottomDiff
            }

            // The offset grows linearly with position. Example: position 0.5, image top 200,
            // previous page height 1000 with image bottom 800 gives topDiff 100, visible height
            // 300 and translationY -150.
            if (visibleImageTopHeight >= 0) {
                val parallaxOffset = -visibleImageTopHeight * position
                page.translationY = parallaxOffset
            }

            // The current page is raised above its neighbours, so it draws on top where translated
            // pages overlap.
            if (isAlmostZero(position.toDouble())) {
                page.elevation = 2f
            } else {
                page.elevation = 1f
            }
        }
    }

    /**
     * Reads only the pages of the first layer; missing layers or pages give an empty config. A
     * page is dropped if it is not an object, lacks an image with positive width and height and a
     * non-blank name, or lacks a links array. An empty links array still keeps the page.
     */
    private fun parseConfig(adConfig: JSONObject): NativePageConfigs {
        val layers = adConfig.optJSONArray("layers") ?: return NativePageConfigs.empty()
        val layerPages = layers.optJSONObject(0)?.optJSONArray("pages") ?: return NativePageConfigs.empty()

        val pageConfigs: List<NativePageConfig> = layerPages.let {
            val configs = mutableListOf<NativePageConfig>()

            for (index in 0 until layerPages.length()) {
                val config = when (val pageObj = layerPages.get(index)) {
                    is JSONObject -> run {
                        val image = pageObj.optJSONObject("image")
                            ?.let { imageObj ->
                                val imageWidth = imageObj.optInt("width").takeIf { it > 0 }
                                val imageHeight = imageObj.optInt("height").takeIf { it > 0 }
                                val imageName = imageObj.optString("name").ifNotNullOrBlank()

                                if (imageWidth != null && imageHeight != null && imageName != null) {
                                    NativePageConfig.Image(imageName, IntSize(imageWidth, imageHeight))
                                } else {
                                    null
                                }
                            }
                            ?: return@run null

                        val links = pageObj.optJSONArray("links")
                            ?.let {
                                val links = mutableListOf<NativePageConfig.LinkLayer>()

                                for (linkIndex in 0 until it.length()) {
                                    // A link needs a non-blank url plus either a rect or an image
                                    // name. If both are present, the rect is used.
                                    val link = when (val linkObj = it.get(linkIndex)) {
                                        is JSONObject -> {
                                            linkObj.optString("url").ifNotNullOrBlank()
                                                ?.let { url ->

                                                    val linkX = linkObj.optDouble("x").takeIf { it in 0.0..1.0 }
                                                    val linkY = linkObj.optDouble("y").takeIf { it in 0.0..1.0 }
                                                    val linkWidth = linkObj.optDouble("width").takeIf { it in 0.0..1.0 }
                                                    val linkHeight = linkObj.optDouble("height").takeIf { it in 0.0..1.0 }
                                                    val linkRect = if (linkX != null && linkY != null && linkWidth != null && linkHeight != null) {
                                                        DoubleRect(linkX, linkY, linkWidth, linkHeight)
                                                    } else {
                                                        null
                                                    }
                                                    val linkImage = linkObj.optString("image").ifNotNullOrBlank()
                                                    if (linkRect != null) {
                                                        NativePageConfig.LinkRect(url, linkRect)
                                                    } else if (linkImage != null) {
                                                        NativePageConfig.LinkImage(url, linkImage)
                                                    } else {
                                                        null
                                                    }
                                                }
                                        }

                                        else -> null
                                    }

                                    link?.let { aLink ->
                                        links += aLink
                                    }
                                }

                                links
                            }
                            ?: return@run null

                        // Optional; a missing or blank value becomes null without dropping the
                        // page.
                        val animatedScrollButton = pageObj.optString("animatedScrollButton").ifNotNullOrBlank()

                        NativePageConfig(image, links, animatedScrollButton)

                    }

                    else -> null
                }

                config?.let { aConfig ->
                    configs.add(aConfig)
                }
            }

            return@let configs
        }

        return NativePageConfigs(pageConfigs)
    }

    private fun setupPages(adConfig: JSONObject) {
        val nativePageConfigs = parseConfig(adConfig)

        nativePageConfigs.configs.forEach { pageConfig ->
            val view = NativeView(context,
                ad,
                pageConfig,
                listener,
                executor,
                isTouchInterceptionEnabled).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            }
            nativeViews.add(view)
        }

        // The transformer is set before the adapter, so the first pages laid out are already
        // transformed.
        pager.setPageTransformer(pageTransformer())
        pager.adapter = VerticalAdapter(nativeViews)
        pager.adapter?.notifyDataSetChanged()
        // Must follow the adapter assignment, because attach creates one tab per item the adapter
        // reports.
        mediator.attach()

        // The tab views are read from the TabLayout's first child, which holds one view per tab.
        val tabNodes = tabLayout.getChildAt(0) as ViewGroup

        for (tabNode in tabNodes.children) {
            // Padding is saved first because setting a drawable background can replace a view's
            // padding with the drawable's padding; it is restored right after.
            val padLeft = tabNode.getPaddingStart()
            val padTop = tabNode.getPaddingTop()
            val padRight = tabNode.getPaddingEnd()
            val padBottom = tabNode.getPaddingBottom()
            val background = AppCompatResources.getDrawable(tabNode.context, R.drawable.tab_pager_selector)

            tabNode.background = background
            tabNode.setPaddingRelative(padLeft, padTop, padRight, padBottom)
        }
    }

    /**
     * When the bounds change, a fresh transformer is installed so page offsets are worked out
     * again from the image rects at the new size.
     */
    public override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)

        if (changed) {
            pager.setPageTransformer(pageTransformer())
        }
    }
}
