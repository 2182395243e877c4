/*
 * Describes one slot ad reported by the selector script: its id, URL and size in bytes.
 */
package fi.selbenix.ads

import java.net.URL

data class SlotAdInfo(val id: String, val url: URL, val byteSize: Long)
