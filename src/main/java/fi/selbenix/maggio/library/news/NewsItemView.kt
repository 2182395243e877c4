package fi.selbenix.maggio.library.news

import android.content.Context
import android.widget.FrameLayout

/**
 * View presenting a single news item on news feed
 */
internal class NewsItemView(context: Context) : FrameLayout(context), ReusableObject {

    override fun getReuseIdentifier(): String = "newsitem"

    override fun prepareForReuse() {
    }
}
