/*
 * Turns an entitlement JSON string into a DownloadInfo, returning a Result that separates JSON
 * lacking required fields from input that throws while being parsed.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.optStringOrNull
import org.json.JSONObject
import java.net.URL

internal object DownloadInfoParser {
	sealed class Result {
		data class Ok(val downloadInfo: DownloadInfo) : Result()
		object InvalidEntitlement : Result()
		object ParsingFailed : Result()
	}

	fun parse(json: String): Result {
		return try {
			val obj = JSONObject(json)
			val archiveUrl = obj.optStringOrNull("archive_url")
			val metadataUrl = obj.optStringOrNull("metadata_url")
			val variantName = obj.optStringOrNull("variant_name")
			// optInt yields 0 when the field is absent or not numeric, so the >= 1 check below
			// rejects it.
			val metadataRevision = obj.optInt("metadata_version")
			// The JSON field package_version becomes archiveVersion.
			val archiveRevision = obj.optInt("package_version")
			val iv = obj.optStringOrNull("iv")
			val decryptKey = obj.optStringOrNull("key")
			val dataIv = obj.optStringOrNull("source_iv")
			// At least one of the two IVs must be present; the other may stay null.
			val hasContent = iv != null || dataIv != null
			if (archiveUrl != null && metadataUrl != null && hasContent && decryptKey != null &&
				metadataRevision >= 1 && archiveRevision >= 1
			) {
				DownloadInfo(
					URL(archiveUrl),
					URL(metadataUrl),
					variantName,
					metadataRevision,
					archiveRevision,
					iv,
					decryptKey,
					dataIv
				).let { Result.Ok(it) }
			} else {
				Result.InvalidEntitlement
			}
		} catch (e: Exception) {
			// Reached for malformed JSON, or for a URL string that passed the checks but cannot be
			// parsed.
			Log.error(e)
			Result.ParsingFailed
		}
	}
}
