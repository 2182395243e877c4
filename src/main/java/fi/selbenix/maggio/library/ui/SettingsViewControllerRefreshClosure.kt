package fi.selbenix.maggio.library.ui

import android.view.View

import fi.selbenix.maggio.library.news.cache.SettingsNewsCache

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.take

/**
 * Refresh/update the [SettingsViewModel] that should be displayed in the UI of [controller].
 *
 * @param cachingStatus if null, the first value of the settings news cache status flow is used instead,
 *  falling back to [SettingsNewsCache.CachingStatus.Inactive].
 * @param controller the controller whose view model and views are updated.
 */
internal class SettingsViewControllerRefreshClosure(
    private val cachingStatus: SettingsNewsCache.CachingStatus?,
    private val controller: SettingsViewController,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val showUnRelease = cachingStatus !is SettingsNewsCache.CachingStatus.Inactive
        val cacheStatus = cachingStatus
            ?: controller.settingsNewsCache?.cachingStatus?.take(1)?.single()
            ?: SettingsNewsCache.CachingStatus.Inactive

        val cacheSize = controller.settingsNewsCache?.cacheSize ?: 0L

        val viewModelResult = createSettingsViewModel(
            controller.context,
            controller.localeContext,
            controller.userProfile,
            controller.loginStateProvider,
            showUnRelease,
            cacheStatus,
            cacheSize,
            controller.viewModel,
        )

        controller.viewModel = viewModelResult.viewModel

        controller.binding.settingsBusyView.visibility = View.GONE
        controller.binding.settingsRecyclerView.visibility = View.VISIBLE

        when (viewModelResult) {
            is SettingsViewModelResult.Updated -> viewModelResult.updatedIndexes.forEach {
                controller.notifyItemChanged(it)
            }

            is SettingsViewModelResult.New -> {
                viewModelResult.viewModel.backgroundColor?.let {
                    controller.binding.root.setBackgroundColor(it.colorForCurrentTheme(controller.context))
                }
                controller.notifyDataSetChanged()
            }
        }
    }
}
