/*
 * Tracks which editions are stored on disk by scanning the issues cache directory, where each
 * subdirectory named by a UUID holds one edition. refreshIssues runs on the background dispatcher.
 * It deletes subdirectories whose names are not UUIDs, resolves the rest to Edition objects
 * through editionProvider and reads a marker file and the folder timestamp for each. It then
 * replaces the map on the main dispatcher and publishes its values through onDiskEditionFlow.
 * updateOnDiskStateForIssue must be called on the main thread and changes that same map,
 * republishing after each change.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.Assertions
import fi.selbenix.common.Helpers
import fi.selbenix.common.Scopes
import fi.selbenix.common.StorageOption
import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.common.coroutines.withOuterScopeContext
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.editionAsync
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@Suppress("MemberVisibilityCanBePrivate")
public class OnDiskEditionsProvider(
    private val context: Context,
    mainExecutor: Executor,
    backgroundExecutor: Executor,
    private val storageLocation: StorageOption,
    private val editionProvider: EditionProvider
) {
    /**
     * The two vars are changed in place by updateOnDiskStateForIssue, so lists that were already
     * published hold the same, now updated, objects.
     */
    public data class OnDiskData(
        public val edition: Edition,
        public var isReadyToBePreparedForPresentation: Boolean,
        public var downloadDate: Date?
    )

    private val backgroundExecutorDispatcher = backgroundExecutor.asCoroutineDispatcher()
    private val mainExecutorDispatcher = mainExecutor.asCoroutineDispatcher()

    private val onDiskEditionsMutableStateFlow = MutableStateFlow(listOf<OnDiskData>())
    public val onDiskEditionFlow: StateFlow<List<OnDiskData>> = onDiskEditionsMutableStateFlow.asStateFlow()

    /**
     * Keyed by edition UUID. refreshIssues replaces it as a whole and updateOnDiskStateForIssue
     * edits it; both write from the main dispatcher.
     */
    internal var mutableOnDiskEditions = mutableMapOf<UUID, OnDiskData>()
    /**
     * Returns a copy, so callers cannot change the live map and later updates do not show up in a
     * copy they already hold.
     */
    public val onDiskEditions: Map<UUID, OnDiskData>
        get() = mutableOnDiskEditions.toMap()

    public suspend fun refresh() {
        withContext(backgroundExecutorDispatcher) {
            refreshIssues()
        }
    }

    /**
     * Starts on Scopes.main, and refreshIssues switches to the background dispatcher itself.
     * completion runs only after the new map has been assigned and published.
     */
    public fun refresh(completion: () -> Unit) {
        Scopes.main.launch {
            refreshIssues()
            completion()
        }
    }

    /**
     * Only subdirectories count and plain files are ignored. If listFiles returns null, the result
     * is an empty list.
     */
    private fun onDiskIssueGuids(dataDirectory: File?): List<String> {
        if (dataDirectory == null || !dataDirectory.exists()) {
            return emptyList()
        }

        val files = dataDirectory.listFiles()
        return files?.filter { it.isDirectory }?.map { it.name }.orEmpty()
    }

    internal fun publishOnDiskEditions() {
        onDiskEditionsMutableStateFlow.value = mutableOnDiskEditions.values.toList()
    }

    private fun readyToBePreparedForPresentationGuids(dataDirectory: File?): List<String> {
        if (dataDirectory == null || !dataDirectory.exists()) {
            return emptyList()
        }

        val files = dataDirectory.listFiles()
        // A directory counts as ready only when it contains an entry named
        // readyToBePreparedForPresentation, whether that entry is a file or a folder.
        return files?.filter {
            it.isDirectory && File(
                it,
                "readyToBePreparedForPresentation"
            ).exists()
        }?.map { it.name }.orEmpty()
    }

    private suspend fun refreshIssues() {
        withOuterScopeContext(backgroundExecutorDispatcher) {
            val dataDirectory = DataStorage.issuesCacheDir(context, storageLocation)

            // Get all on disk issue folders
            val onDiskIssueGuidsAndEditionIds = onDiskIssueGuids(dataDirectory)
                .mapNotNull { onDiskIssueGuid ->
                    try {
                        // Throws for names that are not UUIDs, and the catch below turns that into
                        // a delete followed by null.
                        val editionId = UUID.fromString(onDiskIssueGuid)
                        onDiskIssueGuid to editionId
                    } catch (e: Exception) {
                        // If the directory does not have a valid UUID for a name, then it's not
                        // an issue directory and we should delete it.
                        Helpers.deleteDirectory(File(dataDirectory, onDiskIssueGuid))
                        null
                    }
                }

            // Get all issue folders that are ready to be prepared for presentation
            val readyToBePreparedForPresentationGuids = readyToBePreparedForPresentationGuids(dataDirectory)

            // Find the corresponding Edition objects for on disk issues
            val onDiskIssueGuidsEditionsPairs = onDiskIssueGuidsAndEditionIds.mapNotNull { guidsPair ->
                val editionId = guidsPair.second
                // Editions the provider cannot resolve are left out of the map, but their
                // directories stay on disk.
                val edition = editionProvider.editionAsync(editionId)
                if (edition != null) {
                    guidsPair to edition
                } else {
                    null
                }
            }

            val onDiskEditions = onDiskIssueGuidsEditionsPairs.associate { guidsPair ->
                val (issueElementGuids, edition) = guidsPair
                val onDiskData = OnDiskData(
                    edition,
                    readyToBePreparedForPresentationGuids.contains(issueElementGuids.first),
                    Date(File(dataDirectory, issueElementGuids.first).lastModified())
                )

                issueElementGuids.second to onDiskData
            }.toMutableMap()

            // Assigns and publishes on the main dispatcher so this does not interleave with
            // updateOnDiskStateForIssue, which asserts the main thread.
            withOuterScopeContext(mainExecutorDispatcher) {
                mutableOnDiskEditions = onDiskEditions
                publishOnDiskEditions()
            }
        }
    }

    public fun updateOnDiskStateForIssue(
        issueId: UUID,
        isDownloaded: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?,
        completion: () -> Unit
    ) {
        Assertions.assertMainThread()

        if (isDownloaded) {
            // Returns to the caller at once. completion runs later, possibly after editionAsync
            // suspends, and each path inside calls it exactly once.
            Scopes.main.launchWithOuterScope {
                // This is the live map and not a copy, so the insert below adds directly to
                // mutableOnDiskEditions.
                val onDiskEditions = mutableOnDiskEditions
                var onDiskData = onDiskEditions[issueId]
                if (onDiskData == null) {
                    val edition = editionProvider.editionAsync(issueId)
                    if (edition == null) {
                        completion()
                        return@launchWithOuterScope
                    } else {
                        // A new entry already carries the passed date, so for it the date check
                        // below writes back the same value.
                        onDiskData = OnDiskData(edition, isReadyToBePreparedForPresentation, downloadDate)
                        onDiskEditions[issueId] = onDiskData
                    }
                }

                // A missing date clears the stored one; otherwise a stored date is only filled in when absent
                if (onDiskData.downloadDate == null && downloadDate != null || downloadDate == null) {
                    // For example, with a stored date A and an incoming date B, A is kept; with an
                    // incoming null, A is cleared.
                    onDiskData.downloadDate = downloadDate
                }

                onDiskData.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation
                publishOnDiskEditions()

                completion()
            }
        } else {
            // Removal and publishing happen immediately on the calling main thread, and completion
            // runs before this method returns.
            mutableOnDiskEditions.remove(issueId)
            publishOnDiskEditions()
            completion()
        }
    }
}
