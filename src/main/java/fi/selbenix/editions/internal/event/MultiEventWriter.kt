/*
 * Sends each written event to all wrapped writers, in the collection's iteration order.
 */
package fi.selbenix.editions.internal.event

import fi.selbenix.common.analytics.Event
import fi.selbenix.common.analytics.EventWriter

class MultiEventWriter(private val writers: Collection<EventWriter>) : EventWriter {

  override fun write(event: Event) {
    // A writer that throws stops delivery to the writers after it.
    writers.forEach { it.write(event) }
  }

}
