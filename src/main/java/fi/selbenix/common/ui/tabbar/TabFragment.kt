package fi.selbenix.common.ui.tabbar

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.Assertions
import fi.selbenix.common.R

/**
 * Fragment container to create a navigation hierarchy for use with tabs.
 */
open class TabFragment : Fragment(), TabVisibility {
    /**
     * Replaces the default extras with none, so view model factories of this fragment get no
     * arguments or saved-state owner from it.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    private var rootId: Int? = null
    /**
     * Held in memory only, not in arguments. After recreation it is null and the child manager
     * restores the content itself.
     */
    private var fragment: Fragment? = null
    var tabId: Int? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null without arguments. getInt gives 0 if the bundle lacks the key.
        tabId = arguments?.getInt(TAB_ID)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.richie_tab_fragment, container, false).also {
            // The initial content goes in without a back stack entry, so it stays at the bottom.
            fragment?.let { replaceFragment(it, false) }
        }

    override fun onDestroy() {
        fragment = null
        super.onDestroy()
    }

    /**
     * Handle back being pressed, and forward to nested fragments if needed. Returns true if
     * this fragment handled the back button press.
     */
    fun onBackPressed(): Boolean {
        // Nested tabs get the press before this fragment pops its own stack.
        if (handleBackPressed(childFragmentManager)) {
            return true
        }
        if (userVisibleHint && childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    /**
     * Set or replace the fragment content of this fragment.
     */
    fun replaceFragment(fragment: Fragment, shouldAddToBackStack: Boolean) {
        Assertions.assertMainThread()

        val fm = childFragmentManager
        // commit() returns a back stack id only when addToBackStack was called, otherwise -1. So
        // rootId is the first added-to-back-stack entry, not the initial content.
        val id = fm.beginTransaction().apply {
            replace(R.id.tab_fragment_container, fragment)
            if (shouldAddToBackStack) {
                setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                addToBackStack(null)
            }
        }.commit()

        // If this is the first time a fragment is displayed, keep track of the id
        if (rootId == null && id >= 0) {
            rootId = id
        }
    }

    override fun onTabVisibilityChanged(isVisible: Boolean) {
        Assertions.assertMainThread()

        // childFragmentManager throws if the fragment is not attached; the held fragment is used
        // then.
        val visibleFragment = try {
            childFragmentManager.fragments.firstOrNull()
        } catch (e: Exception) {
            fragment
        }

        if (visibleFragment is TabVisibility) {
            (visibleFragment as TabVisibility).onTabVisibilityChanged(isVisible)
        }

        // Resume fragment to kick off visibility tracking if the tab was not visible
        if (isVisible) {
            visibleFragment?.onResume()
        }
    }

    /**
     * Revert all navigation for this fragment and its children back to where it was when [replaceFragment] was first
     * called.
     */
    fun popToRoot() {
        Assertions.assertMainThread()
        rootId?.let {
            // Inclusive pop removes the root entry too, leaving the initial content. The next back
            // stack commit then becomes the new root.
            childFragmentManager.popBackStackImmediate(it, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            rootId = null
        }
    }

    companion object {
        private const val TAB_ID = "tab"

        /**
         * TabFragment is used only to create navigation container hierarchies. The given fragment is shown as the
         * initial content when the view of the TabFragment is created.
         */
        fun create(fragment: Fragment, tab: ITab): TabFragment {
            val fragmentRef = TabFragment()
            fragmentRef.fragment = fragment
            val args = Bundle()
            args.putInt(TAB_ID, tab.id)
            fragmentRef.arguments = args
            return fragmentRef
        }

        fun handleBackPressed(fragmentManager: FragmentManager): Boolean {
            Assertions.assertMainThread()
            // Back presses are never consumed while the library is not visible.
            if (!LibraryVisibilityTracker.isLibraryVisible()) {
                return false
            }
            // any stops at the first visible TabFragment that handles the press.
            return fragmentManager.fragments.any {
                it != null
                    && it.isVisible
                    && it is TabFragment
                    && it.onBackPressed()
            }
        }
    }
}
