/*
 * Sends a "close_edition" action through LocalBroadcastManager, so only receivers registered
 * within this app's process for that action receive it.
 */
package fi.selbenix.editions.internal.util

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class EditionExternalEventBroadcaster(context: Context) {

  private val localBroadcastManager = LocalBroadcastManager.getInstance(context)

  fun sendCloseEdition() {
    val intent = Intent("close_edition")
    localBroadcastManager.sendBroadcast(intent)
  }
}
