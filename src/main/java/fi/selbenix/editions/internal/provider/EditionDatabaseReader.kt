/*
 * Turns one row of an issues cursor, optionally joined with its extension table, into an Edition.
 * Issue columns are read at their IssueColumn index, and extension columns at an offset equal to
 * the number of IssueColumn entries. The cover's size and URL come from a JSON column, and the
 * organization and product tags are merged into one tag. The method returns null only when parsing
 * the publish date yields null.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import org.json.JSONObject

/**
 * [EditionDatabaseReader] reads a [fi.selbenix.editions.Edition] from an issues cursor row.
 */
internal data class EditionDatabaseReader(
    val dateFormat: SimpleDateFormat,
    val issuesExtTableExists: Boolean
) {
    fun readEdition(cursor: Cursor): Edition? {
        val identifier = UUID.fromString(cursor.getString(IssueColumn.UUID.index))
        val date = dateFormat.parse(cursor.getString(IssueColumn.PUBLISHED_AT.index))
            ?: return null
        val cursorName = cursor.getString(IssueColumn.NAME.index)
        val cursorIssueDescription = cursor.getString(IssueColumn.ISSUE_DESCRIPTION.index)
        val cursorProductName = cursor.getString(IssueColumn.PRODUCT_NAME.index)
        val cursorOrganizationTag = cursor.getString(IssueColumn.ORGANIZATION_TAG.index)
        val cursorProductTag = cursor.getString(IssueColumn.PRODUCT_TAG.index)
        // A stored integer above zero means free. Otherwise the text value is compared with "true"
        // after lowercasing, so "TRUE" or "True" also count as free.
        val cursorFree =
            if (cursor.getInt(IssueColumn.IS_AVAILABLE_FREE.index) > 0) {
                true
            } else {
                cursor.getString(IssueColumn.IS_AVAILABLE_FREE.index).lowercase() == "true"
            }
        val jsonString = cursor.getString(IssueColumn.MASTER_COVER_JSON.index)
        var featuredUntil: Date? = null
        if (issuesExtTableExists) {
            // Extension columns follow the issue columns in the joined row
            val dateString = if (cursor.isNull(IssueColumn.entries.size + IssueExtColumn.FEATURED_UNTIL.index)) {
                null
            } else {
                cursor.getString(IssueColumn.entries.size + IssueExtColumn.FEATURED_UNTIL.index)
            }

            dateString?.let {
                featuredUntil = dateFormat.parse(dateString)
            }
        }
        val metadataVersion = cursor.getInt(IssueColumn.METADATA_VERSION.index)
        val packageVersion = cursor.getInt(IssueColumn.PACKAGE_VERSION.index)

        // The cover JSON must contain width, height and url. The org.json getters throw
        // JSONException if any of them is missing or has the wrong type.
        val json = JSONObject(jsonString)
        val imageWidth = json.getInt("width")
        val imageHeight = json.getInt("height")
        val imageUrl = json.getString("url")

        // With organization "abc" and product "abc" the tag is "abc". With product "xyz" the tag
        // is "abc/xyz".
        val productTag =
            if (cursorProductTag == cursorOrganizationTag) {
                cursorProductTag
            } else {
                "$cursorOrganizationTag/$cursorProductTag"
            }

        return Edition(
            identifier,
            IntSize(imageWidth, imageHeight),
            cursorName,
            cursorIssueDescription,
            date,
            featuredUntil,
            cursorFree,
            productTag,
            cursorProductName,
            imageUrl,
            metadataVersion,
            packageVersion
        )
    }
}
