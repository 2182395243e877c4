/*
 * Adapts an HttpEventLogger to EventWriter: each write forwards the event unchanged to the
 * logger's onEvent.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter
import fi.selbenix.common.analytics.http.HttpEventLogger

class HttpEventLoggerWrapper(private val eventLogger: HttpEventLogger) : EventWriter {

  override fun write(event: Event) {
    eventLogger.onEvent(event)
  }

}
