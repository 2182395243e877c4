/*
 * Shows push notification settings as a master switch and a non-scrolling list of per-topic
 * switches, all driven by a PushNotificationSettingsInteractor. onCreate builds the interactor
 * from the shared Provider.static objects and registers the fragment as its listener. onCreateView
 * inflates the layout and wires the switch and dismiss handlers. onStart and onViewModelUpdate
 * both pass a view model to updateViews, and user toggles are sent back to the interactor. Without
 * a push notification config the interactor is never created, so the views stay unbound.
 */
package fi.selbenix.maggio.library.notifications.settingsui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.NavigationCoordinator

/**
 * A fragment that displays a master switch and a list of push notification topics.
 */

class PushNotificationSettingsFragment : Fragment(), PushNotificationSettingsInteractor.Listener {
  private val pushNotificationConfigProvider = Provider.static.pushNotificationConfigProvider
  private val notificationsManager = Provider.static.notificationsManager
  private val localeContext = Provider.static.localeContext
  private val userProfile = Provider.static.userProfile
  /**
   * Stays uninitialized when no config exists, so the master switch handler and onStart check
   * isInitialized first. Topic rows skip the check because they are only bound from a view model
   * the interactor produced.
   */
  private lateinit var interactor: PushNotificationSettingsInteractor

  /**
   * Replaces the default creation extras with CreationExtras.Empty, so view models made through
   * the default factory get no extras from this fragment.
   */
  override val defaultViewModelCreationExtras get() = CreationExtras.Empty

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // A null config returns early and leaves interactor unset; the checks on it rely on this.
    val pushNotificationConfig = pushNotificationConfigProvider.pushNotificationConfig ?: return
    interactor = PushNotificationSettingsInteractor(
      notificationsManager = notificationsManager,
      pushSettings = PushNotificationSettings(userProfile, pushNotificationConfig),
      pushNotificationConfig = pushNotificationConfig
    )
    interactor.addListener(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, container, false)
    // Returns no view at all if the list or the dark background is missing from the layout.
    val topicsList = view.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return null
    val backgroundDismissButton = view.findViewById<View>(R.id.m_push_notification_settings_ui_dark_background) ?: return null

    // Turning off vertical scrolling keeps the RecyclerView from scrolling on its own; it still
    // stacks rows top to bottom.
    topicsList.layoutManager = object : LinearLayoutManager(context, VERTICAL, false) {
      override fun canScrollVertically(): Boolean {
        return false
      }
    }
    // updateViews later sets isChecked from the view model, and a change there also fires this
    // listener.
    view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch).setOnCheckedChangeListener { _, isChecked ->
      if (::interactor.isInitialized) interactor.setMasterSwitchEnabled(isChecked)
    }
    backgroundDismissButton.setOnClickListener {
      dismissFragment()
    }
    setupCloseButton(view)
    localizeViews(view)
    return view
  }

  override fun onStart() {
    super.onStart()
    // Covers the missing-config case from onCreate; the screen is left as inflated.
    if (!::interactor.isInitialized) return
    val viewModel = interactor.viewModel()
    updateViews(viewModel)
  }

  override fun onViewModelUpdate(viewModel: PushNotificationSettingsInteractor.ViewModel) {
    updateViews(viewModel)
  }

  private fun localizeViews(view: View) {
    view.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch).text = localeContext.getString(R.string.ui_enable_push_notifications)
  }

  private fun setupCloseButton(view: View) {
    val closeButton = view.findViewById<Button>(R.id.m_push_notification_settings_close_button)
    closeButton.setOnClickListener {
      dismissFragment()
    }
  }

  private fun updateViews(viewModel: PushNotificationSettingsInteractor.ViewModel) {
    // The view is null before onCreateView or after onDestroyView, so late updates are dropped.
    val currentView = view ?: return
    val masterSwitch = currentView.findViewById<SwitchCompat>(R.id.push_notifications_ui_master_switch) ?: return
    val topicsList = currentView.findViewById<RecyclerView>(R.id.push_notifications_ui_topics_list) ?: return

    masterSwitch.isChecked = viewModel.masterSwitchOn
    currentView.findViewById<TextView>(R.id.push_notifications_ui_topics_description).text = viewModel.topicsDescription

    val inflater = layoutInflater
    // Each update installs a new adapter capturing that view model, so every row is rebuilt from
    // it.
    topicsList.adapter = object : RecyclerView.Adapter<ViewHolder>() {
      override fun getItemCount(): Int = viewModel.topics.size

      override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val topicView = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false)
        return ViewHolder(topicView)
      }

      override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val topicView = holder.itemView
        val topicSwitch = topicView.findViewById<SwitchCompat>(R.id.push_notification_topic_switch) ?: return
        val topicDescription = topicView.findViewById<TextView>(R.id.push_notification_topic_description) ?: return
        val topic = viewModel.topics[position]
        topicSwitch.text = topic.name
        topicSwitch.isEnabled = topic.enabled
        topicSwitch.isChecked = topic.checked
        topicDescription.text = topic.description
        // Set after the state assignments, so those assignments do not reach the interactor
        // through this listener.
        topicSwitch.setOnCheckedChangeListener { _, isChecked ->
          interactor.setTopicEnabled(topic.id, isChecked)
        }
      }
    }
  }

  /**
   * If no NavigationCoordinator is available, the tap does nothing.
   */
  private fun dismissFragment() {
    val navigationCoordinator = getNavigationCoordinator()

    navigationCoordinator?.closePushNotificationSettingsUI()
  }

  private fun getNavigationCoordinator(): NavigationCoordinator? {
    return Provider.navigationCoordinator.value
  }

  companion object {
    /**
     * The arguments bundle is empty; the fragment reads all its data from Provider.
     */
    fun newInstance(): Fragment {
      val bundle = Bundle()
      val fragment = PushNotificationSettingsFragment()
      fragment.arguments = bundle
      return fragment
    }
  }

  /**
   * A plain holder; each bind looks up the row's views by id.
   */
  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
