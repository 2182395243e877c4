/*
 * Keeps an edit-mode flag and a set of selected editions, and publishes that set on a shared flow
 * after each change. Turning edit mode on or off clears the selection. Assigning an empty edition
 * list also leaves edit mode and clears the selection. Deletion passes each selected edition to
 * the deleter in turn, then emits the remaining selection once. Every emission is launched on the
 * injected scope, so collectors receive it asynchronously rather than inside the calling method.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.coroutines.launchWithOuterScope
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsDeleter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Tracks which editions are selected in edit mode and deletes the selected editions.
 */
class DeletionCoordinator(
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope
) {

    var isInEditMode: Boolean = false
        private set

    private val mutableSelectedEditions = mutableSetOf<Edition>()
    val selectedEditions: Set<Edition>
        get() = mutableSelectedEditions

    /**
     * Created with no replay, so a collector sees only emissions made after it subscribes.
     */
    private val selectedEditionsMutableFlow = MutableSharedFlow<Set<Edition>>()
    private val selectedEditionsFlow: SharedFlow<Set<Edition>> = selectedEditionsMutableFlow.asSharedFlow()

    var allEditions: List<Edition> = emptyList()
        set(value) {
            field = value
            // An empty list leaves nothing to select, so edit mode and the selection are reset.
            if (value.isEmpty()) {
                isInEditMode = false
                mutableSelectedEditions.clear()
                scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
            }
        }

    private fun setIsInEditMode(isInEditMode: Boolean) {
        this.isInEditMode = isInEditMode
        mutableSelectedEditions.clear()
        scope.launch { selectedEditionsMutableFlow.emit(selectedEditions) }
    }

    fun deleteSelectedEditions() {
        // Copying the set lets the loop remove entries from the live set without iterating over
        // it.
        val editionsToDelete = selectedEditions.toSet()
        scope.launchWithOuterScope {
            editionsToDelete.forEach { edition ->
                editionsDeleter.deleteEdition(edition)
                mutableSelectedEditions.remove(edition)
            }
            selectedEditionsMutableFlow.emit(selectedEditions)
        }
    }

    fun disableEditMode() {
        setIsInEditMode(false)
    }

    fun enableEditMode() {
        setIsInEditMode(true)
    }

    fun getSelectedEditionsFlow(): SharedFlow<Set<Edition>> = selectedEditionsFlow

    fun toggleEditionSelection(edition: Edition) {
        if (mutableSelectedEditions.contains(edition)) {
            mutableSelectedEditions.remove(edition)
        } else {
            mutableSelectedEditions.add(edition)
        }
        scope.launchWithOuterScope { selectedEditionsMutableFlow.emit(selectedEditions) }
    }

    fun toggleSelectAllEditions() {
        // Any selection, even a partial one such as 2 of 5, is cleared; only an empty selection
        // selects all editions.
        if (mutableSelectedEditions.isEmpty()) {
            mutableSelectedEditions.addAll(allEditions)
        } else {
            mutableSelectedEditions.clear()
        }
        scope.launchWithOuterScope { selectedEditionsMutableFlow.emit(selectedEditions) }
    }
}
