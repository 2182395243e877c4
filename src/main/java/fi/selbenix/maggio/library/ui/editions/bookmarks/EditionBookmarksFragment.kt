/*
 * Shows edition bookmarks in a fragment that only inflates the view binding, while an
 * EditionBookmarksController does the loading and display work. The controller is built in a
 * coroutine once a bookmarks provider resolves, so it may not exist yet when other callbacks run.
 * Configuration changes and resume events are forwarded to it, and ScrollableFragment support
 * scrolls the list back to the top. The binding and the controller live only as long as the view
 * and are cleared together in onDestroyView.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras

import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UIUtils

import kotlinx.coroutines.launch

public class EditionBookmarksFragment : Fragment(), ScrollableFragment {

    private var binding: FragmentEditionBookmarksBinding? = null

    private val localeContext: LocaleContext = Provider.static.localeContext

    private var controller: EditionBookmarksController? = null

    /**
     * Overrides the default so that view model factories reached through this fragment get no
     * creation extras.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        controller?.onConfigurationChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val binding = FragmentEditionBookmarksBinding.inflate(
            inflater,
            container,
            false
        )
        this.binding = binding
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropped so the destroyed view hierarchy is not kept alive; the controller holds the same
        // binding, so it is cleared too.
        binding = null
        controller = null
    }

    override fun onResume() {
        super.onResume()
        // If the coroutine in onViewCreated has not set the controller yet, this call does nothing
        // and loading waits for a later resume.
        controller?.load()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = this.context ?: return
        val binding = this.binding ?: return

        val viewScope = viewLifecycleOwner.lifecycleScope
        // Tied to the view lifecycle, so destroying the view before the provider resolves cancels
        // this work; without a provider no controller is created.
        viewScope.launch {
            val bookmarksProvider = Provider.asyncOptionalSingle {
                bookmarksProvider
            }.valueOrNull()?.value ?: return@launch

            this@EditionBookmarksFragment.controller = EditionBookmarksController(
                context,
                binding,
                bookmarksProvider,
                bookmarksProvider,
                localeContext,
                EditionsInteractiveOpener(),
                viewScope
            )
        }
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
