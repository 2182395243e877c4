/*
 * Backs a push-notification settings screen by combining configured topics with the stored
 * master-switch and per-topic choices into an immutable ViewModel, which it pushes to a single
 * listener. Each setter records analytics, stores the choice, refreshes registration through
 * NotificationsManager, and then republishes the ViewModel.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import fi.selbenix.common.notifications.PushNotificationsConfiguration
import fi.selbenix.maggio.library.analytics.onMasterSwitchChange
import fi.selbenix.maggio.library.analytics.onTopicDidChangeSelection
import fi.selbenix.maggio.library.notifications.NotificationsManager

class PushNotificationSettingsInteractor(
  private val notificationsManager: NotificationsManager,
  private val pushSettings: PushNotificationSettings,
  private val pushNotificationConfig: PushNotificationsConfiguration,
) {
  data class ViewModel(
    val masterSwitchOn: Boolean,
    val topicsDescription: String,
    val topics: List<Topic>
  )

  data class Topic(
    val id: String,
    val name: String,
    val description: String?,
    val checked: Boolean,
    val enabled: Boolean
  )

  interface Listener {
    fun onViewModelUpdate(viewModel: ViewModel)
  }

  /**
   * Only one listener is held, so adding another replaces the previous one.
   */
  private var listener: Listener? = null

  private fun postViewModelUpdate() {
    listener?.onViewModelUpdate(viewModel())
  }

  private fun updateRegistration() {
    notificationsManager.updateRegistration()
  }

  fun addListener(listener: Listener) {
    this.listener = listener
    // The current state is sent at once, so a new listener does not have to wait for a change.
    postViewModelUpdate()
  }

  fun setMasterSwitchEnabled(isEnabled: Boolean) {
    onMasterSwitchChange(isEnabled)
    pushSettings.areUserVisiblePushNotificationsEnabled = isEnabled
    updateRegistration()
    postViewModelUpdate()
  }

  fun setTopicEnabled(identifier: String, isEnabled: Boolean) {
    onTopicDidChangeSelection(identifier, isEnabled)
    pushSettings.setTopicEnabled(identifier, isEnabled)
    updateRegistration()
    postViewModelUpdate()
  }

  fun viewModel(): ViewModel {
    // The switch is read once, so the master switch and every topic's enabled flag agree within
    // one ViewModel.
    val areUserVisiblePushNotificationsEnabled = pushSettings.areUserVisiblePushNotificationsEnabled

    // Topics without a name are not shown to the user
    val topics = pushNotificationConfig.topics.filter { !it.name.isNullOrEmpty() }
      .map {
        Topic(id = it.id,
          name = it.name!!,
          description = it.description,
          checked = pushSettings.isTopicEnabled(it.id),
          enabled = areUserVisiblePushNotificationsEnabled)
      }

    return ViewModel(
      masterSwitchOn = areUserVisiblePushNotificationsEnabled,
      topicsDescription = pushNotificationConfig.topicsDescription,
      topics = topics
    )
  }
}
