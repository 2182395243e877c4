/*
 * Shows one edition as the only item of a RecyclerView, with its cover, title, an optional
 * scrollable description and a download/read button, and reports taps on the button or cover
 * through a shared flow. The init block follows two sources for the held edition: download
 * progress rebinds the visible holder directly, and a deletion rebinds the whole adapter. Binding
 * sets text at once but defers cover and container sizing with a post, so that sizes are read
 * after layout. The RecyclerView reference exists only while attached, so progress updates and
 * RecyclerView-based sizing are skipped otherwise.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.text.LineBreaker
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverBitmapProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.EditionsLatestEditionViewBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Implements EditionTapSource, so observers learn of taps only through editionTappedFlow, never
 * from a callback here.
 */
class LatestEditionAdapter(
    private val context: Context,
    edition: Edition,
    private val coverProvider: EditionCoverBitmapProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val buttonTitleProvider: () -> CharSequence
) : RecyclerView.Adapter<LatestEditionAdapter.LatestEditionViewHolder>(),
    EditionTapSource {

    /**
     * Picked from the root view's tag: COMPACT sizes the cover from the container width, while
     * NARROW and WIDE size it from the RecyclerView's measured size.
     */
    enum class LayoutType {
        COMPACT,
        NARROW,
        WIDE
    }

    /**
     * Flows and click listeners read this property when events arrive, so assigning it redirects
     * later updates and taps, but assigning does not itself trigger a rebind.
     */
    var edition = edition
    private val layoutInflater = LayoutInflater.from(context)
    private var recyclerView: RecyclerView? = null
    /**
     * Has no replay or buffer, so emit waits for subscribers, and a tap emitted with no collector
     * is lost.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    init {
        // The map is keyed by edition id; when this edition has no entry nothing is redrawn, so
        // the view keeps its last progress state.
        downloadCoordinator.activeDownloadsFlow.onEach { downloads ->
            val info = downloads[this.edition.id]
            if (info != null) {
                updateDownloadInformation(info)
            }
        }.launchIn(scope)
        editionsDeleter.getDeletedEditionFlow().onEach { deletedEdition ->
            if (deletedEdition.id == this.edition.id) {
                // Rebinds the single item; onBindViewHolder then reads activeDownloads again, so a
                // missing entry binds with no progress info.
                notifyDataSetChanged()
            }
        }.launchIn(scope)
    }

    override fun onBindViewHolder(holder: LatestEditionViewHolder, position: Int) {
        // Null means no active download for this edition, and bind then leaves the progress
        // overlay untouched.
        val downloadInfo = downloadCoordinator.activeDownloads[edition.id]
        holder.bind(edition, downloadInfo)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestEditionViewHolder {
        val binding = EditionsLatestEditionViewBinding.inflate(layoutInflater, parent, false)

        // Stylings from the UI Config
        uiConfiguration.colorsConfiguration.setButtonStyleNormal(
            binding.latestEditionDownloadReadButton,
            uiConfiguration.getButtonStyle(false)
        )

        libraryEditionsDisplayConfig?.let {
            configureButtonStyle(binding.latestEditionDownloadReadButton, it.latestIssue.defaultButton)
        }

        // Text color for the light and dark themes
        val textColor = ColorGroup(
            Color.WHITE,
            0xff707070.toInt()
        ).colorForCurrentTheme(context)

        binding.latestEditionTitle.setTextColor(textColor)
        binding.latestEditionDescription.setTextColor(textColor)

        // Both listeners emit the adapter's current edition at click time, not the edition the
        // holder was bound with; emit suspends, hence the launch.
        binding.latestEditionDownloadReadButton.setOnClickListener {
            scope.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
        binding.latestEditionCover.setOnClickListener {
            scope.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
        return LatestEditionViewHolder(binding)
    }

    private fun updateDownloadInformation(downloadInfo: EditionDownloadInformation) {
        // Returns silently when detached or when the layout manager is not a GridLayoutManager.
        val recyclerView = this.recyclerView ?: return
        val layoutManager = recyclerView.layoutManager
        val gridLayoutManager = layoutManager as? GridLayoutManager ?: return

        // With a single item the first visible position is normally this item; when none is
        // visible the lookup yields null, and the cast below ends the update.
        val holder = recyclerView.findViewHolderForAdapterPosition(gridLayoutManager.findFirstVisibleItemPosition())
        val latestEditionViewHolder = holder as? LatestEditionViewHolder ?: return
        latestEditionViewHolder.bind(edition, downloadInfo)
    }

    override fun getItemCount(): Int {
        // Always exactly one item.
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        // Uses the enum ordinal so this item's view type stays distinct from the other constants
        // of that enum.
        return EditionsProductFragmentViewType.LATEST_EDITION.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    inner class LatestEditionViewHolder(private val binding: EditionsLatestEditionViewBinding) :
        RecyclerView.ViewHolder(binding.root) {
        private var loadCoverCancelable: Cancelable? = null

        private fun configureCover(edition: Edition, layoutType: LayoutType, height: Int) {
            when (layoutType) {
                LayoutType.COMPACT -> {
                    configureCoverCompact(edition)
                }
                LayoutType.WIDE,
                LayoutType.NARROW -> {
                    configureCover(edition, height)
                }
            }
        }

        private fun configureCover(edition: Edition, height: Int) {
            // -1 comes from targetHeight when no usable size is known, and the current layout is
            // kept.
            if (height == -1) {
                return
            }
            val view = binding.latestEditionCover
            // Keeps the cover's aspect ratio with integer division: height 900 and a 600x800 cover
            // give 900*600/800 = 675.
            val coverWidth = (height * edition.coverSize.width) / edition.coverSize.height

            view.layoutParams = FrameLayout.LayoutParams(coverWidth, height)
            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition,
                IntSize(coverWidth, height)
            ) { bitmap, _ ->
                view.setImageBitmap(bitmap)
            }
        }

        private fun configureContainer(height: Int) {
            if (height == -1) { return }

            // Changes the existing layout params in place; the requestLayout in bind makes it take
            // effect.
            binding.root.layoutParams.height = height
        }

        private fun configureCoverCompact(edition: Edition) {
            val view = binding.latestEditionCover
            // Depends on running inside the post in bind, after layout; a root width of zero gives
            // a zero-size cover.
            val coverWidth = binding.root.width
            // Example: width 1080 and a 600x800 cover give 800*1080/600 = 1440.
            val coverHeight = (edition.coverSize.height * coverWidth) / edition.coverSize.width

            view.layoutParams = FrameLayout.LayoutParams(coverWidth, coverHeight)
            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition,
                IntSize(coverWidth, coverHeight)
            ) { bitmap, _ ->
                view.setImageBitmap(bitmap)
            }
        }

        private fun getLayoutType(): LayoutType {
            // A root view with a missing or unknown tag throws, so every inflated layout variant
            // must carry one of these three tags.
            return when (binding.root.tag) {
                "wide" -> LayoutType.WIDE
                "narrow" -> LayoutType.NARROW
                "compact" -> LayoutType.COMPACT
                else -> {
                    throw IllegalStateException("Unknown layout type")
                }
            }
        }

        private fun targetHeight(layoutType: LayoutType): Int {
            // Without an attached RecyclerView no size is known, and -1 makes the callers skip
            // resizing.
            val recyclerView = recyclerView ?: return -1
            return when (layoutType) {
                /*
                 * COMPACT keeps the container height; the cover height follows the cover's aspect ratio.
                 */
                LayoutType.COMPACT -> -1

                /*
                 * Use the measured dimensions of the RecyclerView.
                 */
                else -> {
                    val width = recyclerView.measuredWidth
                    val height = recyclerView.measuredHeight
                    // Measured sizes are zero before the first measure pass, and that case is
                    // treated as unknown.
                    if (width == 0 || height == 0) {
                        return -1
                    }
                    // Landscape 1920x1080 gives 1080*0.9 = 972; portrait 1080x1920 gives 1080*0.75
                    // = 810, truncated by toInt.
                    return if (width > height) {
                        (height * 0.9).toInt()
                    } else {
                        (width * 0.75).toInt()
                    }
                }
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        fun bind(edition: Edition, downloadInfo: EditionDownloadInformation?) {
            // Posting defers sizing until the root has been laid out, so root.width and the
            // RecyclerView's measured sizes are available.
            binding.root.post {
                val layoutType = getLayoutType()
                val containerHeight = targetHeight(layoutType)
                configureContainer(containerHeight)
                configureCover(edition, layoutType, containerHeight)
                binding.root.requestLayout()
            }

            binding.latestEditionTitle.text = edition.title
            // justificationMode exists only from API 29 (Q), so older devices keep the default
            // alignment.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                binding.latestEditionTitle.justificationMode = LineBreaker.JUSTIFICATION_MODE_INTER_WORD
            }

            binding.latestEditionDownloadReadButton.text = buttonTitleProvider.invoke()

            val descriptionView = binding.latestEditionDescription
            if (!edition.description.isNullOrEmpty()) {
                descriptionView.visibility = View.VISIBLE
                // Only NARROW and WIDE layouts need the guard, since there the description can
                // scroll inside a view fixed by the container height.
                if (getLayoutType() != LayoutType.COMPACT) {
                    descriptionView.setOnTouchListener { _, _ ->
                        // Get the bottom and top of the description layout.
                        val top = descriptionView.layout.getLineTop(0)
                        // The text's full height is measured from the first line's top to the last
                        // line's bottom and compared with the view's own height.
                        val bottom = descriptionView.layout.getLineBottom(descriptionView.lineCount - 1)

                        // Disable the recyclerView scrolling if the description is longer than the TextView.
                        if (bottom - top > descriptionView.height) {
                            // Stops the RecyclerView from taking over the gesture, so the
                            // description scrolls instead of the list.
                            recyclerView?.requestDisallowInterceptTouchEvent(true)
                        }

                        // Allow other gestures to work.
                        false
                    }
                }
                // Lets the description scroll within its own bounds rather than grow the item.
                descriptionView.movementMethod = ScrollingMovementMethod.getInstance()
                descriptionView.setText(edition.description)
            } else {
                descriptionView.visibility = View.GONE
            }

            // Progress is drawn only when a download is active.
            if (downloadInfo != null) {
                val templateCoverView = binding.latestEditionCover
                val downloadInfoOverlay = binding.issueLoadingProgress
                updateDownloadProgressView(templateCoverView, downloadInfoOverlay, downloadInfo)
            }
        }
    }
}
