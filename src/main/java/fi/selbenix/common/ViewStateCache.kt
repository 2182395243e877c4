/*
 * Holds one lazily built value per View and forgets it, also unregistering the shared listener,
 * when that view detaches from its window.
 */
package fi.selbenix.common

import android.view.View

class ViewStateCache<T> {

    private val cache: MutableMap<View, T> = mutableMapOf()

    private val listener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {
        }

        override fun onViewDetachedFromWindow(v: View) {
            cache.remove(v)
            v.removeOnAttachStateChangeListener(this)
        }
    }

    fun getOrPut(view: View, defaultValue: () -> T): T {
        return cache.getOrPut(view) {
            val default = defaultValue()
            // The listener is added only when a new entry is created, so each cached view carries
            // it once.
            view.addOnAttachStateChangeListener(listener)
            default
        }
    }
}
