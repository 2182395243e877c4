/*
 * Keeps a cached list of bookmarks in step with a remote endpoint and saves the last fetched list
 * as JSON in SharedPreferences, so the list is there as soon as the object is built. Adds and
 * removes go out as POST and DELETE requests through the download queue. While they are in flight
 * they are held in pending lists and a counter, getLastBookmarks lays them over the cached list,
 * and load results are thrown away. Each edit that succeeds calls refresh, which fetches again
 * with the saved ETag once no edits remain. A 403 on any request asks the token refresher for a
 * new token and repeats the same call if that works.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences

import androidx.core.content.edit

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets

class BookmarksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    internal val authorizationTokenRefresher: AuthorizationTokenRefresher,
) : BookmarksGateway {
    /**
     * Null until a list has been read from preferences or from a 200/206 response, so callers must
     * handle null apart from an empty list.
     */
    private var _lastBookmarks: List<Bookmark>? = null

    /**
     * Only the callback from the latest load call is kept, and every listener calls this field
     * rather than its own parameter; refresh() puts an empty lambda here, so an earlier caller's
     * callback does not fire after that.
     */
    private var completion: ((List<Bookmark>?) -> Unit)? = null
    /**
     * Sent as If-None-Match so the server can answer 304; such a reply is neither 200 nor 206, so
     * the cached list stays as it is.
     */
    private var eTag: String? = null
    /**
     * Goes up before each add or remove request is queued and down when it completes; while it is
     * above zero, load results are dropped and refresh does nothing.
     */
    internal var editRequestsCount: Int = 0
    internal val bookmarksBeingAdded = mutableListOf<Bookmark>()
    internal val bookmarksBeingRemoved = mutableListOf<Bookmark>()

    init {
        loadPersistedBookmarks()
    }

    /**
     * Every request shares this setup; with no token the request still goes out, just without an
     * Authorization header.
     */
    private fun createDownload(): URLDownload {
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        val bearerToken = userProfile.authorization
        if (bearerToken != null) {
            download.setRequestHeader("Authorization", "Bearer $bearerToken")
        } else {
            Log.error("Authorization token is needed to access bookmarks endpoint")
        }
        return download
    }

    private fun loadPersistedBookmarks() {
        val json = preferences.getString(SAVED_BOOKMARKS_KEY, null)
        // With nothing saved the string is null and Gson returns null, so the cache starts out
        // null rather than empty.
        _lastBookmarks = Gson().fromJson<List<Bookmark>>(
            json,
            object :
                TypeToken<List<Bookmark>>() {}.type
        )
    }

    private fun persistBookmarks() {
        preferences.edit { putString(SAVED_BOOKMARKS_KEY, Gson().toJson(_lastBookmarks)) }
    }

    override fun addBookmark(
        pageNumber: Int,
        title: String,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        // Body sent is {"description": title, "issue_uuid": issueUuid, "page_number": pageNumber}.
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"

        val gson = Gson()
        val postDataMap = hashMapOf(
            "description" to title,
            "issue_uuid" to issueUuid,
            "page_number" to pageNumber
        )
        val postData = gson.toJson(postDataMap)
        val postBytes = postData.toByteArray(StandardCharsets.UTF_8)
        download.bytesToUpload = postBytes

        val bookmark = Bookmark(title, issueUuid, pageNumber, null)
        download.setListener(object :
            URLDownload.Listener() {
            override fun onCompletion(
                download: URLDownload,
                success: Boolean,
                exception: java.lang.Exception?
            ) {
                // Clears the pending state first, so the refresh below can run if this was the
                // last edit in flight, and a retry after a 403 registers the bookmark again.
                editRequestsCount--
                bookmarksBeingAdded.remove(bookmark)

                // Any 2xx status counts: 201 / 100 == 2 passes, while 304 / 100 == 3 does not.
                if (success && download.httpStatusCode / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            addBookmark(pageNumber, title, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })
        // Counted before queuing, so the count is already up by the time the completion can
        // decrement it.
        editRequestsCount++
        bookmarksBeingAdded.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    /**
     * Resets only memory; the JSON saved in preferences and editRequestsCount are left as they
     * are.
     */
    fun clear() {
        _lastBookmarks = null
        eTag = null
        bookmarksBeingAdded.clear()
        bookmarksBeingRemoved.clear()
    }

    data class BookmarksResponse(
        @SerializedName("bookmarks")
        val bookmarks: List<Bookmark>
    )

    /**
     * Returns the cached list itself when nothing is pending. Otherwise it builds a new list:
     * pending adds first, then cached entries not found in bookmarksBeingRemoved (matched by
     * equals). With cache [A, B], adding C and removing B gives [C, A].
     */
    fun getLastBookmarks(): List<Bookmark>? {
        if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
            return _lastBookmarks
        }

        val mutableBookmarks = mutableListOf<Bookmark>()
        mutableBookmarks.addAll(bookmarksBeingAdded)

        val bookmarks = _lastBookmarks ?: return mutableBookmarks

        for (bookmark in bookmarks) {
            if (!bookmarksBeingRemoved.contains(bookmark)) {
                mutableBookmarks.add(bookmark)
            }
        }
        return mutableBookmarks
    }

    /**
     * A page matches on issue UUID and page number alone, so pending adds count as bookmarked
     * before the server confirms them.
     */
    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean {
        if (getLastBookmarks() == null) {
            return false
        }
        val bookmarks = getLastBookmarks()
        if (bookmarks != null) {
            for (bookmark in bookmarks) {
                if (bookmark.issueUuid == issueUuid && bookmark.pageNumber == pageNumber) {
                    return true
                }
            }
        }
        return false
    }

    fun load(completion: (List<Bookmark>?) -> Unit) {
        this.completion = completion
        val download = createDownload()

        eTag?.let {
            download.setRequestHeader("If-None-Match", it)
        }

        download.setListener(object :
            URLDownload.Listener() {
            override fun onCompletion(
                download: URLDownload,
                success: Boolean,
                exception: java.lang.Exception?
            ) {
                // An edit is still in flight, so this response may be stale; it is dropped without
                // updating the cache or calling the callback.
                if (editRequestsCount > 0) {
                    return
                }
                var response: BookmarksResponse? = null
                if (success && (
                        download.httpStatusCode == 200 || // ok
                            download.httpStatusCode == 206
                        ) // partial content
                ) {
                    try {
                        val json = download.responseAsUTF8String
                        response = Gson().fromJson<BookmarksResponse>(
                            json,
                            object : TypeToken<BookmarksResponse>() {}.type
                        )
                        // Saved only after the body parses, so a failed parse keeps the old ETag.
                        eTag = download.etag
                    } catch (e: Exception) {
                        Log.error(e)
                    }
                } else if (download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            // Calls load again with the same callback, which sends the request
                            // again with the new token.
                            load(completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            this@BookmarksProvider.completion?.invoke(getLastBookmarks())
                        }
                    }
                }

                // Written to preferences only when a body was parsed, so errors and 304 replies
                // leave the saved copy alone.
                if (response != null) {
                    _lastBookmarks = response.bookmarks
                    persistBookmarks()
                }
                this@BookmarksProvider.completion?.invoke(getLastBookmarks())
            }
        })
        downloadQueue.queueDownload(download)
    }

    /**
     * Skipped while edits are pending; the last edit to finish calls this again once the count is
     * back to zero.
     */
    fun refresh() {
        if (editRequestsCount > 0) {
            return
        }
        // pass empty lambda
        load { }
    }

    override fun removeBookmark(
        pageNumber: Int,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.DELETE
        download.contentType = "application/json"

        val gson = Gson()
        // Body sent is {"deletions": [{"issue_uuid": issueUuid, "page_number": pageNumber}]}, a
        // list holding a single entry.
        val deletion = hashMapOf(
            "issue_uuid" to issueUuid,
            "page_number" to pageNumber
        )
        val deletions = listOf(deletion)
        val postDataMap = hashMapOf("deletions" to deletions)

        val postData = gson.toJson(postDataMap)
        val postBytes = postData.toByteArray(StandardCharsets.UTF_8)
        download.bytesToUpload = postBytes

        // Built with an empty title; bookmarksBeingRemoved and getLastBookmarks compare against it
        // with equals.
        val bookmark = Bookmark("", issueUuid, pageNumber, null)
        download.setListener(object :
            URLDownload.Listener() {
            override fun onCompletion(
                download: URLDownload,
                success: Boolean,
                exception: java.lang.Exception?
            ) {
                editRequestsCount--
                bookmarksBeingRemoved.remove(bookmark)

                if (success && download.httpStatusCode / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.httpStatusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                    authorizationTokenRefresher.refresh { success ->
                        if (success) {
                            removeBookmark(pageNumber, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: ${download.httpStatusCode}")
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })
        // As in addBookmark, the counter and the pending list are updated before queuing, so
        // getLastBookmarks reflects the removal while the request is running.
        editRequestsCount++
        bookmarksBeingRemoved.add(bookmark)
        downloadQueue.queueDownload(download)
    }

    companion object {
        /**
         * Preferences key under which persistBookmarks writes the list and loadPersistedBookmarks
         * reads it back.
         */
        private const val SAVED_BOOKMARKS_KEY = "saved_bookmarks"
    }
}
