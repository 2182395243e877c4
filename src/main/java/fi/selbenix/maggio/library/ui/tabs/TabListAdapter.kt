/*
 * Adapts a TabTitleProvider to a RecyclerView, one row per tab. The row count and each title are
 * read from the provider on every call, and tapping a row passes its position to the supplied
 * callback.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

class TabListAdapter(private val tabTitleProvider: TabTitleProvider,
                     private val layoutInflater: LayoutInflater,
                     private val onClickListener: (index: Int) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = tabTitleProvider.getCount()

    /**
     * The item ID is the position itself, so row 4 has ID 4.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is TabEntryViewHolder) {
            holder.titleLabel.text = tabTitleProvider.getTitle(position)
        }

        // The listener is replaced on each bind and reports the position from this row's latest
        // bind.
        holder.itemView.setOnClickListener {
            onClickListener(position)
        }
    }

    /**
     * viewType is ignored; every row inflates the same entry layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = layoutInflater.inflate(R.layout.m_tab_entry, parent, false)
        return TabEntryViewHolder(view)
    }

    class TabEntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleLabel: TextView = view.findViewById(R.id.m_tab_entry_title_label)
    }
}
