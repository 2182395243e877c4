/*
 * Implements AnalyticsListener by ignoring every event it receives, doing no work.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

class DummyListener: AnalyticsListener {
  override fun onAnalyticsEvent(event: AnalyticsEvent) {
    // no-op
  }
}
