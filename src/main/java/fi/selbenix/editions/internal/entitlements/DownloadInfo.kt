/*
 * Holds the archive and metadata URLs, their revision numbers, the key and optional IVs.
 */
package fi.selbenix.editions.internal.entitlements

import java.net.URL

internal data class DownloadInfo(
	val archiveUrl: URL,
	val metadataUrl: URL,
	val variantName: String?,
	val metadataVersion: Int,
	val archiveVersion: Int,
	val iv: String?,
	val decryptKey: String,
	val dataIv: String?,
)
