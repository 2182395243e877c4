/*
 * Drives fragment navigation inside one container view through a FragmentManager. presentFragment
 * and presentFragmentAsOverlay push onto the back stack, presentModalFragment replaces without a
 * back stack entry, and the pop methods unwind the stack. A back stack listener tells visible
 * TabVisibility fragments they are shown again once the stack is empty. After invalidate, every
 * navigation call silently does nothing. The CmpPresentationHelper side adds and removes plain
 * views directly in the container.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.Assertions
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

class FragmentPresenter(
    private val containerViewId: Int,
    private val containerView: ViewGroup,
    fragmentManager: FragmentManager,
) : CmpPresentationHelper {
    /**
     * Nullable so invalidate can release it; each method copies it to a local and returns early
     * when it is null.
     */
    private var fragmentManager: FragmentManager? = fragmentManager
    var closeCallback: (() -> Unit)? = null

    /**
     * The lambda captures the non-null constructor parameter, which shadows the nullable property
     * here, so it needs no null check.
     */
    private val onBackStackChangedListener = FragmentManager.OnBackStackChangedListener {
        val fragmentManager = fragmentManager
        // Fires only on reaching zero: popping from two entries to one does nothing, while popping
        // from one to zero notifies.
        if (fragmentManager.backStackEntryCount == 0) {
            // back at the root: tell every visible fragment that its tab is visible again
            fragmentManager.fragments
                .filter { fragment -> fragment.isVisible }
                .map { fragment -> fragment as? TabVisibility }
                .forEach { it?.onTabVisibilityChanged(true) }
        }
    }

    init {
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener)
    }

    @JvmOverloads
    fun presentFragment(
        fragment: Fragment,
        tag: String,
        animated: Boolean = false
    ) {
        Assertions.assertMainThread()
        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // The first pair animates the push and the second pair animates the later pop.
        if (animated) {
            transaction.setCustomAnimations(
                R.anim.m_slide_fade_in_up, R.anim.m_fade_out, // enter = present a new fragment, exit = dimm in/out fragment before
                R.anim.m_fade_in, R.anim.m_slide_out_down) // exit = dismiss a new fragment, enter = dimm out/in fragment before
        }
        // Replace removes whatever is in the container, and the back stack entry lets popFragment
        // restore it. commit runs later on the main thread.
        transaction.replace(containerViewId, fragment, tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    fun closeFragment(fragment: Fragment) {
        Assertions.assertMainThread()
        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        transaction.remove(fragment)
        // commitNow removes the fragment before the callback runs; the callback fires once and is
        // then cleared.
        transaction.commitNow()
        closeCallback?.invoke()
        closeCallback = null
    }

    fun invalidate() {
        fragmentManager?.also { fragmentManager ->
            fragmentManager.removeOnBackStackChangedListener(onBackStackChangedListener)
        }
        fragmentManager = null
    }

    /**
     * Counts child views, so a view added through showView also counts as presenting.
     */
    val isPresentingFragment
        get() = (containerView.childCount > 0)

    fun popFragment() {
        Assertions.assertMainThread()
        fragmentManager?.let {
            it.popBackStack()
        }
    }

    /**
     * Null with the inclusive flag pops every entry, returning to the state before the first push.
     */
    fun popToRoot() {
        Assertions.assertMainThread()
        fragmentManager?.also { fm ->
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    fun presentFragmentAsOverlay(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        transaction.setCustomAnimations(
            R.anim.m_slide_fade_in_up, R.anim.m_fade_out, // enter = present a new fragment, exit = dimm in/out fragment before
            R.anim.m_fade_in, R.anim.m_slide_out_down) // exit = dismiss a new fragment, enter = dimm out/in fragment before
        // Add keeps the previous fragment underneath, and the new one is drawn on top of it.
        transaction.add(containerViewId, fragment, tag)
        transaction.addToBackStack(tag)
        transaction.commit()
    }

    fun presentModalFragment(fragment: Fragment, tag: String) {
        Assertions.assertMainThread()

        val fragmentManager = fragmentManager ?: return
        val transaction = fragmentManager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        // With no back stack entry, back navigation cannot undo this replacement and the listener
        // is not triggered.
        transaction.replace(containerViewId, fragment, tag)
        transaction.commit()
    }

    override fun removeView(view: View) {
        Assertions.assertMainThread()

        // A detached view is ignored, so repeated calls do nothing.
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    override fun showView(view: View) {
        Assertions.assertMainThread()

        // Only a view with no parent is added, which avoids the exception addView throws for an
        // attached view; it is sized to fill the container.
        if (view.parent == null) {
            view.layoutParams = LayoutParams(0, 0)
            view.layoutParams.height = LayoutParams.MATCH_PARENT
            view.layoutParams.width = LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }
}
