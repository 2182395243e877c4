/*
 * Walks a view tree depth first, calling the action on each parent before its children; a null
 * root does nothing.
 */
package fi.selbenix.common

import android.view.View
import android.view.ViewGroup

class UiHelpers {
    companion object {
        fun iterateViewHierarchy(view: View?, action: (view: View) -> Unit) {
            if (view == null) {
                return
            }

            action(view)

            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    iterateViewHierarchy(view.getChildAt(index), action)
                }
            }
        }
    }
}
