/*
 * Shows a fixed list of native views in a RecyclerView, loading image layers on bind and unloading
 * them when a holder is recycled.
 */
package fi.selbenix.ads

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

internal class VerticalAdapter(private val nativeViews: List<NativeView>) : RecyclerView.Adapter<NativeViewHolder>() {

    override fun getItemCount() = nativeViews.size

    /**
     * Position doubles as view type, so onCreateViewHolder can wrap nativeViews[viewType] and no
     * holder is shared between items.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NativeViewHolder {
        return NativeViewHolder(nativeViews[viewType])
    }

    override fun onBindViewHolder(holder: NativeViewHolder, position: Int) {
        holder.nativeView.loadImageLayers()
    }

    override fun onViewRecycled(holder: NativeViewHolder) {
        holder.nativeView.unloadImageLayers()
    }
}
