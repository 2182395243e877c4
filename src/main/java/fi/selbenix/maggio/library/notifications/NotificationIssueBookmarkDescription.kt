/*
 * Turns a push notification's string map into an issue bookmark description. The companion lists
 * the keys it reads and offers a key-only validity check. It also builds instances through create,
 * which logs and returns null when the constructor rejects the data. The constructor reads each
 * field once and parses the page as an integer. It then requires a body, a page, and either a guid
 * or both title and product tag.
 */
package fi.selbenix.maggio.library.notifications

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider

class NotificationIssueBookmarkDescription private constructor(data: Map<String, String>) {

    companion object : PushNotificationDataHandlerDataKeyProvider {

        const val KEY_TASK_ID = "task_id"
        const val KEY_BODY = "body"
        const val KEY_ISSUE_GUID = "issue-guid"
        const val KEY_ISSUE_PAGE = "issue-page"
        const val KEY_ISSUE_TITLE = "issue-title"
        const val KEY_ISSUE_PRODUCT_TAG = "issue-product-tag"

        override val dataKeys: List<String> =
            listOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_ISSUE_TITLE, KEY_ISSUE_PRODUCT_TAG, KEY_TASK_ID)

        /**
         * Key sets checked by isValidIssueBookmark: the data passes if either set is fully
         * present, and extra keys are ignored.
         */
        private val idKeys: List<String> =
            listOf(KEY_BODY, KEY_ISSUE_GUID, KEY_ISSUE_PAGE, KEY_TASK_ID)

        private val titleKeys: List<String> =
            listOf(KEY_BODY, KEY_ISSUE_TITLE, KEY_ISSUE_PRODUCT_TAG, KEY_ISSUE_PAGE, KEY_TASK_ID)

        fun create(data: Map<String, String>): NotificationIssueBookmarkDescription? {
            try {
                // A non-numeric page (NumberFormatException) and the failed check in init both end
                // up here.
                return NotificationIssueBookmarkDescription(data)
            } catch (ex: Exception) {
                Log.error(ex)
            }

            return null
        }

        fun isValidIssueBookmark(data: Map<String, String>): Boolean {
            return data.keys.containsAll(idKeys) || data.keys.containsAll(titleKeys)
        }
    }

    val body: String?
    val issueGuid: String?
    val issuePage: Int?
    val issueTitle: String?
    val issueProductTag: String?

    val notificationIdentifier: Int
        get() {
            // A null guid or page hashes to 0, so xor leaves the other value's hash unchanged.
            return (issueGuid.hashCode() xor issuePage.hashCode())
        }

    init {
        val body = data[KEY_BODY]
        val issueGuid = data[KEY_ISSUE_GUID]

        issueTitle = data[KEY_ISSUE_TITLE]
        issueProductTag = data[KEY_ISSUE_PRODUCT_TAG]

        val issuePage : Int? = data[KEY_ISSUE_PAGE]?.toInt()

        this.body = body
        this.issueGuid = issueGuid
        this.issuePage = issuePage
        check((body != null && issuePage != null && (issueGuid != null || (issueTitle != null && issueProductTag != null))))
    }
}
