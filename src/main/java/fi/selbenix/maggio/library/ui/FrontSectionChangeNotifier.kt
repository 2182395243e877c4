/*
 * Passes ViewPager page selections on to weakly held listeners and keeps the last selected
 * position in currentPage. The instance must be registered on a ViewPager as its page change
 * listener. Listeners that have been garbage collected are skipped, and their cleared references
 * remain in the list.
 */
package fi.selbenix.maggio.library.ui

import androidx.viewpager.widget.ViewPager
import java.lang.ref.WeakReference

class FrontSectionChangeNotifier : ViewPager.SimpleOnPageChangeListener() {
    var currentPage = 0

    val listeners: MutableList<WeakReference<FrontSectionChangeNotifierListener>> = ArrayList()

    fun addListener(listener: FrontSectionChangeNotifierListener) {
        for (ref in listeners) {
            if (ref.get() === listener) {
                // we're already tracking this listener
                return
            }
        }

        listeners.add(WeakReference(listener))
    }

    override fun onPageSelected(position: Int) {
        currentPage = position
        for (ref in listeners) {
            ref.get()?.onPageSelected(position)
        }
    }

    fun removeListener(listener: FrontSectionChangeNotifierListener) {
        for (ref in listeners) {
            if (ref.get() === listener) {
                listeners.remove(ref)
                // Stopping right after the removal means the loop never continues over the list it
                // has just changed.
                break
            }
        }
    }

    interface FrontSectionChangeNotifierListener {
        fun onPageSelected(position: Int)
    }
}
