/*
 * Lists bookmarks below a single header row, so every bookmark position is its list index plus 1.
 * Replacing bookmarks redraws all rows. Replacing the selection redraws only the bookmark rows,
 * which show the overlay for selected bookmarks. Thumbnails load through Picasso and are cancelled
 * on recycle. Taps are emitted on bookmarkTappedFlow from the given scope.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * The edition bookmarks: a header, then a cell per bookmark with the page thumbnail and the
 * bookmark's description. Selected bookmarks (in the delete mode) show the selection overlay.
 */
internal class EditionBookmarksAdapter(
    context: Context,
    private val localeContext: LocaleContext,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val layoutInflater = LayoutInflater.from(context)

    /**
     * A new list redraws every row, the header included.
     */
    var bookmarks: List<Bookmark> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var selectedBookmarks: Set<Bookmark> = emptySet()
        set(value) {
            field = value
            // Only positions 1 to bookmarks.size are redrawn, since position 0 is the header:
            // three bookmarks redraw positions 1, 2 and 3.
            notifyItemRangeChanged(1, bookmarks.size)
        }

    /**
     * With no buffer or replay, a tap emitted while nothing collects is dropped.
     */
    private val mutableBookmarkTappedFlow = MutableSharedFlow<Bookmark>()
    val bookmarkTappedFlow: SharedFlow<Bookmark> = mutableBookmarkTappedFlow.asSharedFlow()

    /**
     * The extra item is the header.
     */
    override fun getItemCount(): Int = bookmarks.size + 1

    override fun getItemViewType(position: Int): Int =
        if (position == 0) EditionBookmarksFragmentViewType.HEADER.ordinal else EditionBookmarksFragmentViewType.BOOKMARK.ordinal

    /**
     * The view type is an enum ordinal, mapped back with values().
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (EditionBookmarksFragmentViewType.values()[viewType]) {
            EditionBookmarksFragmentViewType.HEADER ->
                HeaderViewHolder(MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false))
            EditionBookmarksFragmentViewType.BOOKMARK ->
                BookmarkViewHolder(BookmarkCellBinding.inflate(layoutInflater, parent, false))
        }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BookmarkViewHolder) {
            // Shifted by one for the header.
            val bookmark = bookmarks[position - 1]
            // Selection is found with the bookmark's equals.
            holder.bind(bookmark, selectedBookmarks.contains(bookmark))
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is BookmarkViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    inner class HeaderViewHolder(binding: MEditionsSectionHeaderBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // The header is fixed, so it is filled once at creation, with its collapse indicator
            // hidden.
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_bookmarks)
            binding.mSectionIndicator.isVisible = false
        }
    }

    inner class BookmarkViewHolder(private val binding: BookmarkCellBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(bookmark: Bookmark, selected: Boolean) {
            binding.mName.text = bookmark.description
            binding.mSelectedIssueOverlay.isVisible = selected
            // Cleared first so a reused cell never shows the previous bookmark's thumbnail;
            // without a URL it stays empty.
            binding.mImage.setImageDrawable(null)
            bookmark.thumbnailUrl?.let { url ->
                Provider.picasso.get()?.picasso?.load(url.toString())?.into(binding.mImage)
            }
            // The listener is replaced on each bind, so it always carries this bookmark.
            binding.root.setOnClickListener {
                // emit suspends, so it runs in a coroutine.
                scope.launch {
                    mutableBookmarkTappedFlow.emit(bookmark)
                }
            }
        }

        fun recycle() {
            // Stops a pending load so it cannot land in a cell now bound to another bookmark.
            Provider.picasso.get()?.picasso?.cancelRequest(binding.mImage)
            binding.mImage.setImageDrawable(null)
        }
    }
}
