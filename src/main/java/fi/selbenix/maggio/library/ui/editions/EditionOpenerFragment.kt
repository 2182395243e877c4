/*
 * Opens one edition inside a fragment and backs out when that fails. The opening info comes from
 * the arguments bundle and the editions service from the provider. Both go to an
 * EditionOpenerFragmentController, which receives the inflated binding and does the opening. If
 * either input is missing or the controller reports failure, an error alert is shown, and
 * dismissing it closes the fragment. A close signal from the controller only sets a flag, and the
 * actual close runs in onResume.
 */
package fi.selbenix.maggio.library.ui.editions

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.CreationExtras
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.promise.ProviderSingleOptionalWrapper
import fi.selbenix.common.rx.valueOrNull
import fi.selbenix.common.utils.allLetTuple
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionOpenerBinding
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionOpenerFragment : Fragment() {

    companion object {
        const val ARG_OPENING_INFO = "opening_info"

        /**
         * Stores the info in the arguments bundle so that it survives fragment recreation, and
         * onCreateView reads it back from there.
         */
        fun create(openingInfo: EditionOpeningInfo): EditionOpenerFragment {
            return EditionOpenerFragment().apply {
                arguments = bundleOf(ARG_OPENING_INFO to openingInfo)
            }
        }
    }

    private val localeContext: LocaleContext = Provider.static.localeContext
    private val editionsStandalone: ProviderSingleOptionalWrapper<EditionsStandalone>
        get() = Provider.editionsStandalone
    /**
     * Assigned only after openEdition succeeds, and cleared by close and onDestroyView, so close
     * cancels a download only for an edition that opened.
     */
    private var controller: EditionOpenerFragmentController? = null
    /**
     * Set by the controller's close flow and checked in onResume.
     */
    internal var viewShouldClose: Boolean = false

    /**
     * Returns no creation extras to view model factories used by this fragment.
     */
    override val defaultViewModelCreationExtras: CreationExtras
        get() = CreationExtras.Empty

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        MFragmentEditionOpenerBinding.inflate(inflater).apply {
            editionOpenerCloseButton.text = localeContext.getString(R.string.ui_close_button)
            editionOpenerCloseButton.setOnClickListener {
                close()
            }

            // The block's receiver scope is kept as outerScope and handed to the controller and to
            // the close-signal collection, so they run in the same scope as this block.
            viewLifecycleOwner.lifecycleScope.launchWithOuterScope {
                val outerScope = this
                val openingInfo = arguments?.run {
                    // API 33 and later use the typed lookup. Older versions read an untyped
                    // Parcelable and keep it only if it is an EditionOpeningInfo, so a value of
                    // any other type becomes null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        getParcelable(ARG_OPENING_INFO, EditionOpeningInfo::class.java)
                    } else {
                        val res = getParcelable<Parcelable>(ARG_OPENING_INFO)
                        if (res is EditionOpeningInfo) res else null
                    }
                }
                val editions = editionsStandalone.single.valueOrNull()?.value
                // If the info or the editions service is null, a generic error without a title is
                // shown and the block ends before any controller is built.
                val (info, editionStandalone) = allLetTuple(openingInfo, editions) ?: run {
                    showEditionOpenErrorAlert(requireContext(), null) { close() }
                    return@launchWithOuterScope
                }

                val controller = EditionOpenerFragmentController(
                    requireContext(),
                    editionStandalone,
                    this@apply,
                    outerScope,
                )
                // Each emission only raises the flag instead of closing at once. The close happens
                // in onResume.
                controller.getViewShouldClose().onEach {
                    viewShouldClose = true
                }.launchIn(outerScope)

                // A false result shows an error whose title can name the edition, and the
                // controller is never stored.
                if (controller.openEdition(info)) {
                    this@EditionOpenerFragment.controller = controller
                } else {
                    showEditionOpenErrorAlert(requireContext(), info) { close() }
                    return@launchWithOuterScope
                }
            }
        }.root

    /**
     * Cancels any download, drops the controller, then pops this fragment off the back stack.
     */
    private fun close() {
        controller?.cancelDownload()
        controller = null
        parentFragmentManager.popBackStack()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only drops the reference here, with no download cancel, unlike close.
        controller = null
    }

    override fun onResume() {
        super.onResume()

        // Close if the controller signalled that this view should close.
        if (viewShouldClose) {
            close()
        }
    }
}

/**
 * Shows a modal error alert. The title includes the edition's title only for the Title variant of
 * the info. Both the OK button and cancelling the dialog call dismiss, so backing out also closes
 * the opener.
 */
fun showEditionOpenErrorAlert(
    context: Context,
    info: EditionOpeningInfo? = null,
    dismiss: (() -> Unit)? = null
) {
    val localeContext = Provider.static.localeContext
    val builder = AlertDialog.Builder(context)
        .setTitle(
            if (info is EditionOpeningInfo.Title) {
                localeContext.getString(R.string.ui_error_issue_open_error, info.title)
            } else {
                localeContext.getString(R.string.ui_error_generic_issue_open_error)
            }
        )
        .setPositiveButton(localeContext.getString(R.string.ui_ok)) { _, _ ->
            dismiss?.invoke()
        }
        .setOnCancelListener {
            dismiss?.invoke()
        }
    builder.create().show()
}
