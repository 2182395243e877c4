/*
 * RecyclerView holder that wraps one NativeView and keeps it reachable as nativeView.
 */
package fi.selbenix.ads

import androidx.recyclerview.widget.RecyclerView

internal class NativeViewHolder(
    val nativeView: NativeView,
) : RecyclerView.ViewHolder(nativeView)
