/*
 * Shows the downloaded editions once the standalone editions object is available. onCreateView
 * inflates the view binding, and onViewCreated then starts a coroutine tied to the view lifecycle.
 * That coroutine fetches the editions from Provider and hands them, with the binding, context,
 * scope and locale context, to a DownloadedEditionsController. onDestroyView drops both
 * references.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.util.LocaleContext
import fi.selbenix.maggio.library.util.UIUtils
import kotlinx.coroutines.launch

/**
 * Displays a list of downloaded publications the user can pick from
 */
class DownloadedEditionsFragment : Fragment(), ScrollableFragment {
    /**
     * Set only between onCreateView and onDestroyView.
     */
    private var binding: FragmentDownloadedEditionsBinding? = null
    /**
     * Assigned asynchronously; stays null if the editions lookup yields nothing.
     */
    private var controller: DownloadedEditionsController? = null

    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty
    private val localeContext: LocaleContext = Provider.static.localeContext

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentDownloadedEditionsBinding.inflate(inflater, container, false).apply {
            binding = this
        }

        return binding!!.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releasing the views here keeps the fragment from holding them after its view is
        // destroyed.
        binding = null
        controller = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without a context or a binding there is nothing to build, so setup is skipped.
        val currentContext = context ?: return
        val currentBinding = binding ?: return

        val viewScope = viewLifecycleOwner.lifecycleScope
        viewScope.launch {
            // A failed or empty result becomes null through getOrNull and the safe call, leaving
            // no controller.
            val editionsStandalone = Provider.editionsStandalone.single
                .valueResult()
                .getOrNull()
                ?.value
            if (editionsStandalone != null) {
                controller = DownloadedEditionsController(
                    currentContext,
                    currentBinding,
                    editionsStandalone,
                    viewScope,
                    localeContext
                )
            }
        }
    }

    override fun resetScroll() {
        // Passes null when no view exists.
        UIUtils.scrollRecyclerViewToTop(binding?.recyclerView)
    }
}
