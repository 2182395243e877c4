/*
 * A full-screen, swipeable photo gallery for an article that also reports slideshow analytics.
 * newInstance packs the photos, a start index, the article id, JSON-encoded article attributes
 * including Section, and the navigation source into the arguments. onCreate reads them back, sends
 * the open and first-view events only on a fresh creation, and registers a back-stack listener
 * that sends the close event once. onCreateView wires the ViewPager and its adapter callbacks for
 * toggling decorations, dismissing and fading during zoom. A page listener updates the counter,
 * resets zoom and reports each newly selected page with a swipe direction taken from
 * previousIndex.
 */
package fi.selbenix.maggio.library.news.photogallery

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.viewpager.widget.ViewPager
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.utils.getCompatFragmentManager
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.news.analytics.analyticsParametersFromArticleFeedArticle
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.FragmentPresenter
import fi.selbenix.maggio.library.ui.OrientationControlActivity
import fi.selbenix.maggio.library.util.LocaleContext
import kotlin.math.max

@SuppressLint("SetTextI18n")
class PhotoGalleryFragment : Fragment() {
    private var startIndex = 0
    private var containerArticleId = ""
    private var gallery: ArrayList<NewsPhoto>? = null
    private val localeContext: LocaleContext = Provider.static.localeContext
    /**
     * Index of the last selected page. The page listener compares the new position against it to
     * pick the swipe direction.
     */
    private var previousIndex = -1
    private var viewPager: ViewPager? = null
    private var orientationControl: OrientationControlActivity? = null
    private var toolbar: Toolbar? = null
    /**
     * Shared flag for whether the toolbar and captions are shown. switchFullImageMode toggles it,
     * the adapter reads it through a lambda, and fadeForZoom checks it. The views themselves are
     * only faded by alpha.
     */
    private var decorationVisibility = View.VISIBLE
    private var titleTextView: TextView? = null
    private var navigationSource: String? = null

    companion object {
        const val GALLERY_KEY = "GALLERY_KEY"
        const val START_INDEX_KEY = "START_INDEX_KEY"

        const val CONTAINER_ARTICLE_UUID = "CONTAINER_ARTICLE_UUID"
        const val CONTAINER_ARTICLE_ATTRIBUTES = "CONTAINER_ARTICLE_ATTRIBUTES"
        const val NAVIGATION_SOURCE = "NAVIGATION_SOURCE"

        fun newInstance(
            gallery: ArrayList<NewsPhoto>,
            startIndex: Int,
            containerArticle: NewsArticleFeedArticle,
            section: String,
            navigationSource: String,
        ): PhotoGalleryFragment {
            val fragment = PhotoGalleryFragment()
            val args = Bundle()
            args.putParcelableArrayList(GALLERY_KEY, ArrayList(gallery))
            // Only negative indexes are clamped, so -3 becomes 0.
            args.putInt(START_INDEX_KEY, max(0, startIndex))
            args.putString(CONTAINER_ARTICLE_UUID, containerArticle.uuid().toString())
            val attributes = analyticsParametersFromArticleFeedArticle(containerArticle).toMutableMap()
            attributes["Section"] = section
            // The attributes travel as a Gson JSON string. articleAttributes parses them back with
            // Jackson on every call, so the values come back as plain JSON types.
            args.putSerializable(CONTAINER_ARTICLE_ATTRIBUTES, Gson().toJson(attributes))
            args.putString(NAVIGATION_SOURCE, navigationSource)
            fragment.arguments = args
            return fragment
        }
    }

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onAttach(context: Context) {
        super.onAttach(context)

        val activity = activity
        // Full orientation support is enabled only when the host implements
        // OrientationControlActivity. close() restores the default.
        if (activity is OrientationControlActivity) {
            orientationControl = activity
            orientationControl?.enableFullOrientationSupport()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reset zoom shortly after the configuration change
        Handler(Looper.getMainLooper()).postDelayed({ resetZoom() }, 50)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        gallery = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments?.getParcelableArrayList(GALLERY_KEY, NewsPhoto::class.java)
        } else {
            @Suppress("DEPRECATION")
            arguments?.getParcelableArrayList(GALLERY_KEY)
        }
        startIndex = arguments?.getInt(START_INDEX_KEY) ?: 0
        containerArticleId = arguments?.getString(CONTAINER_ARTICLE_UUID) ?: ""
        navigationSource = arguments?.getString(NAVIGATION_SOURCE) ?: ""
        // Seeding previousIndex with the start page makes the first swipe's direction relative to
        // the page that was opened.
        previousIndex = startIndex
        // Skipping this on recreation keeps the open and first-view events from being sent again
        // after a restore. The first view uses initialPhoto because the pager does not exist yet,
        // so currentPhoto would return null.
        if (savedInstanceState == null) {
            sendGalleryOpenEvent("tap")
            sendGalleryPhotoViewEvent(initialPhoto(), "tap")
        }

        // We have to set up this listener regardless.
        setupSendingGalleryCloseEvent()
    }

    private fun setupSendingGalleryCloseEvent() {
        onFragmentDismissed { sendGalleryCloseEvent() }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Without a context or a gallery, no view is created at all.
        val context = context ?: return null
        val gallery = gallery ?: return null
        val view = inflater.inflate(R.layout.m_photo_gallery, container, false)

        val button: Button = view.findViewById(R.id.m_photo_gallery_close_button)
        button.text = localeContext.getString(R.string.ui_close_button)
        button.setOnClickListener { close() }

        titleTextView = view.findViewById(R.id.m_photo_gallery_count_indicator)
        // The counter is 1-based: start index 2 in a gallery of 5 shows "3/5".
        titleTextView?.text = "${startIndex + 1}/${gallery.size}"

        toolbar = view.findViewById(R.id.m_photo_gallery_toolbar)

        viewPager = view.findViewById(R.id.m_photo_gallery_view_pager)
        // Keeping one page on each side means the pager holds only a few child views. The loops
        // below that run up to the gallery size therefore hit null children and skip them.
        viewPager?.offscreenPageLimit = 1
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                updateUI(position)
                // Moving to a higher index counts as a left swipe: from page 2 to page 3 gives
                // LEFT_SWIPE, and from 3 to 2 gives RIGHT_SWIPE.
                val gesture = if (previousIndex < position) Gesture.LEFT_SWIPE.value else Gesture.RIGHT_SWIPE.value
                previousIndex = position

                sendGalleryPhotoViewEvent(gesture)
            }
        })

        // The adapter callbacks, in order, toggle decorations, expose the current visibility so
        // new pages match it, pop the back stack with any failure only logged, and fade the
        // background by zoom progress.
        viewPager?.adapter = PhotoGalleryPageAdapter(context,
            gallery,
            { switchFullImageMode() },
            { decorationVisibility },
            {
                try {
                    getCompatFragmentManager()?.popBackStack()
                } catch (exception: Throwable) {
                    Log.warn(exception)
                }
            },
            { fadeForZoom(it) })
        viewPager?.setCurrentItem(startIndex, false)

        return view
    }

    private fun fadeForZoom(percentage: Float) {
        // The zoom progress sets the alpha of a black background. At 0.4 the opacity is 255 - 102
        // = 153, and shifting it left by 24 gives 0x99000000. Progress above 1 goes negative and
        // is clamped to 0.
        val opacity = 255 - (255 * percentage).toInt()
        viewPager?.setBackgroundColor(max(0, opacity) shl 24)
        if (decorationVisibility != View.VISIBLE) {
            // Animate decorations along with background
            return
        }

        // Close button
        toolbar?.alpha = 1 - percentage
    }

    private fun sendGalleryCloseEvent() {
        // Each send method returns silently when the attributes, the photo or the navigation
        // source are missing.
        val attributes = articleAttributes() ?: return
        val photo = currentPhoto() ?: return
        val navigationSource = this.navigationSource ?: return

        onGalleryClose(navigationSource, "tap", attributes, photo)
    }

    private fun sendGalleryOpenEvent(gesture: String) {
        val attributes = articleAttributes() ?: return
        val photo = initialPhoto() ?: return
        val navigationSource = this.navigationSource ?: return

        onGalleryOpen(navigationSource, gesture, attributes, photo)
    }

    /**
     * Takes the photo explicitly so onCreate can report the initial photo before the pager exists.
     * The one-argument overload uses the pager's current item.
     */
    private fun sendGalleryPhotoViewEvent(photo: NewsPhoto?, gesture: String) {
        val safePhoto = photo ?: return
        val attributes = articleAttributes() ?: return

        val navigationSource = this.navigationSource ?: return
        onGalleryPhotoView(navigationSource, gesture, attributes, safePhoto)
    }

    private fun sendGalleryPhotoViewEvent(gesture: String) {
        sendGalleryPhotoViewEvent(currentPhoto(), gesture)
    }

    private fun currentPhoto(): NewsPhoto? {
        val currentViewPager = viewPager ?: return null

        val imagePosition = currentViewPager.currentItem

        // Positions outside the gallery, including any position in an empty gallery, give null
        // instead of throwing.
        return if (imagePosition >= 0 && imagePosition < (gallery?.size ?: 0)) gallery?.get(imagePosition) else null
    }

    private fun initialPhoto(): NewsPhoto? {
        return this.gallery?.get(startIndex)
    }

    /**
     * Returns null when the arguments or the stored attributes are absent, are not a string, or do
     * not parse into a map.
     */
    private fun articleAttributes(): Map<String, Any?>? {
        val arguments = arguments ?: return null
        var articleAttributesObject: Any?

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            articleAttributesObject = arguments.getSerializable(
                CONTAINER_ARTICLE_ATTRIBUTES,
                String::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            articleAttributesObject = arguments.getSerializable(
                CONTAINER_ARTICLE_ATTRIBUTES
            )
        }

        if (articleAttributesObject == null) {
            return null
        }

        @Suppress("SimplifyNegatedBinaryExpression")
        if (!(articleAttributesObject is String?)) {
            return null
        }

        // The string is turned into a HashMap here, reusing the same variable for the parsed
        // result.
        articleAttributesObject = ObjectMapper().readValue(articleAttributesObject, HashMap::class.java)
        if (articleAttributesObject !is MutableMap<*, *>) {
            return null
        }

        @Suppress("UNCHECKED_CAST")
        return articleAttributesObject as Map<String, Any?>
    }

    /**
     * The listener runs on every back-stack change but acts only once this fragment is no longer
     * in the manager. It then removes itself, so the callback fires once. If there is no activity
     * when this is called, nothing is registered.
     */
    private fun onFragmentDismissed(function: () -> Unit) {
        val activity = activity
        if (activity != null) {
            val manager: FragmentManager = activity.supportFragmentManager
            val listener: FragmentManager.OnBackStackChangedListener = object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    if (!manager.fragments.contains(this@PhotoGalleryFragment)) {
                        function()

                        manager.removeOnBackStackChangedListener(this)
                    }
                }
            }

            manager.addOnBackStackChangedListener(listener)
        }
    }

    private fun close() {
        // Dismisses through the last presenter, then puts orientation handling back to the
        // activity default.
        Provider.fragmentPresenter.last { presenter: FragmentPresenter? -> presenter?.popFragment() }
        orientationControl?.setDefaultOrientationSupport()
    }

    /**
     * Flips between showing and hiding the toolbar and captions. From visible, everything fades to
     * alpha 0 over 250 ms and the flag becomes GONE. The next call fades back to 1. Any running
     * animation is cleared first so the toggles don't fight.
     */
    private fun switchFullImageMode() {
        val pageCount = gallery?.size ?: 0

        val opaque = decorationVisibility == View.VISIBLE
        val duration = 250L
        val alpha = if (opaque) 0f else 1f
        decorationVisibility = if (opaque) View.GONE else View.VISIBLE

        toolbar?.run {
            clearAnimation()
            animate().setDuration(duration).alpha(alpha)
        }

        // The decoration view is inside the viewpager on each page
        for (i in 0 until pageCount) {
            val page = viewPager?.getChildAt(i) ?: continue
            val decorationContainer = page.findViewById<FrameLayout>(R.id.m_gallery_photo_caption_container)
            decorationContainer?.run {
                clearAnimation()
                animate().setDuration(duration).alpha(alpha)
            }
        }
    }

    /**
     * Called on page selection. It refreshes the "n/total" counter and undoes zoom on the pages
     * the pager still holds.
     */
    private fun updateUI(index: Int) {
        val gallery = gallery ?: return
        val pageCount = gallery.size
        titleTextView?.text = "${index + 1}/$pageCount"

        resetZoom()
    }

    /**
     * Only images zoomed beyond 1 are reset, and pages the pager no longer holds are skipped.
     */
    private fun resetZoom() {
        val gallery = gallery ?: return
        val pageCount = gallery.size
        for (i in 0 until pageCount) {
            val page = viewPager?.getChildAt(i) ?: continue
            val imageView = page.findViewById<ZoomImageView>(R.id.m_gallery_photo) ?: continue
            if (imageView.currentZoom > 1) {
                imageView.resetZoom()
            }
        }
    }
}
