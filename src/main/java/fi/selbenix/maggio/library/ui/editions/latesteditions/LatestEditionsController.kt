/*
 * Drives the latest editions screen by styling and titling three card sections, forwarding taps
 * from their edition views to the tap handler, and rendering lists emitted by a
 * LatestEditionsFragmentContentProvider. The constructor runs setupView before setupDataSource, so
 * the cards are styled and hidden before content collection starts. Each emission hides the
 * loading indicator, shows only the sections that have editions and updates each section's view.
 * All collectors run in the passed scope, so they stop when that scope is cancelled.
 */
package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.view.Gravity
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isVisible
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentLatestEditionsBinding
import fi.selbenix.maggio.library.ui.RefreshableEditionsContainerController
import fi.selbenix.maggio.library.ui.config.ColorConfiguration
import fi.selbenix.maggio.library.util.LocaleContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

internal class LatestEditionsController(
    private val context: Context,
    private val colorsConfig: ColorConfiguration,
    private val binding: FragmentLatestEditionsBinding,
    private val config: LatestEditionsFragmentConfig,
    private val editionsStandalone: EditionsStandalone,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext
) {
    private var contentProvider: LatestEditionsFragmentContentProvider? = null
    private var refreshController: RefreshableEditionsContainerController? = null

    init {
        // setupView runs first so that every card starts hidden and styled, and content collection
        // only begins afterwards.
        setupView()
        setupDataSource()
    }

    private fun setupDataSource() {
        contentProvider = LatestEditionsFragmentContentProvider(
            config = config,
            editionsStandalone = editionsStandalone,
            scope = scope
        ).apply {
            // Each emitted LatestEditionsContent replaces the whole screen state through
            // updateContent, running in a collector coroutine inside scope.
            contentFlow.onEach { content -> updateContent(content) }.launchIn(scope)
        }
    }

    private fun setupView() {
        // Taps from all three edition views are merged into one stream, so a tap in any section
        // reaches the same editionTapHandler.
        val editionTappedFlows = listOf(
            binding.mainIssuesView, binding.secondaryDateIssuesView, binding.secondaryIssuesView
        ).map {
            it.editionTappedFlow
        }
        editionTappedFlows.merge().onEach { edition ->
            editionsStandalone.editionTapHandler.handleTap(edition)
        }.launchIn(scope)

        binding.mainIssuesCardView.background = colorsConfig.mainLatestIssuesBackground
        binding.secondaryDateIssuesCardView.background =
            colorsConfig.getSecondaryLatestIssuesBackground(context)
        binding.secondaryIssuesCardView.background =
            colorsConfig.getSecondaryLatestIssuesBackground(context)

        // All cards start hidden, and updateContent shows a card only when its list is non-empty,
        // so an empty section never appears.
        binding.mainIssuesCardView.visibility = View.GONE
        binding.secondaryDateIssuesCardView.visibility = View.GONE
        binding.secondaryIssuesCardView.visibility = View.GONE

        binding.secondaryDateIssuesTitle.text =
            localeContext.getString(R.string.ui_latest_issues_today_supplements_title)
        binding.secondaryIssuesTitle.text =
            localeContext.getString(R.string.ui_latest_issues_supplements_title)

        binding.mainIssuesView.setIssuesTitleColor(
            colorsConfig.mainLatestIssuesIssueTitleColor.colorForCurrentTheme(context)
        )
        binding.secondaryDateIssuesView.setIssuesTitleColor(
            colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(context)
        )
        binding.secondaryIssuesView.setIssuesTitleColor(
            colorsConfig.secondaryLatestIssuesIssueTitleColor.colorForCurrentTheme(context)
        )

        // The scroll view is assigned to the container before the refresh controller is built from
        // that container.
        binding.mIssuesRefreshContainer.scrollView = binding.mLatestIssuesScrollView
        refreshController = RefreshableEditionsContainerController(
            binding.mIssuesRefreshContainer,
            scope
        )
    }

    private fun updateContent(content: LatestEditionsContent) {
        // The loading indicator is hidden on the first emission even if all three lists are empty,
        // which leaves every card hidden.
        binding.mLoading.isVisible = false

        val mainContainer = binding.mainIssuesCardView
        val secondaryDateContainer = binding.secondaryDateIssuesCardView
        val secondaryContainer = binding.secondaryIssuesCardView

        mainContainer.isGone = content.main.isEmpty()
        secondaryDateContainer.isGone = content.secondaryDateOnly.isEmpty()
        secondaryContainer.isGone = content.secondary.isEmpty()

        val mainView = binding.mainIssuesView
        val secondaryDateView = binding.secondaryDateIssuesView
        val secondaryView = binding.secondaryIssuesView
        // The main section centres its editions and fills the width with extra height, while the
        // two secondary sections align to the start with reduced height.
        updateLatestEditionView(
            mainView,
            content.main,
            Gravity.CENTER_HORIZONTAL,
            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT
        )
        val mode = LatestEditionsViewLayoutMode.REDUCED_HEIGHT
        updateLatestEditionView(secondaryDateView, content.secondaryDateOnly, Gravity.START, mode)
        updateLatestEditionView(secondaryView, content.secondary, Gravity.START, mode)
    }

    private fun updateLatestEditionView(
        view: LatestEditionsView,
        list: List<Edition>,
        gravity: Int,
        mode: LatestEditionsViewLayoutMode
    ) {
        // The cover provider, download coordinator and scope are passed along with every update.
        view.update(list, editionsStandalone.editions.editionCoverProvider,
            editionsStandalone.downloadCoordinator,
            gravity, mode, scope)
    }

}
