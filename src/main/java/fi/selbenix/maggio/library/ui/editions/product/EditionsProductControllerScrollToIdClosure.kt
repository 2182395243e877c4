/*
 * Scrolls the editions list to the edition with a given UUID, first having the content provider
 * load the section holding it when the current model lacks that id. After joining that job it
 * rereads the controller's model and maps the edition to a list position; completion gets false
 * when no model, adapter or adapter list exists.
 */
package fi.selbenix.maggio.library.ui.editions.product

import java.util.UUID
import kotlinx.coroutines.CoroutineScope

internal class EditionsProductControllerScrollToIdClosure(
    private val uuidString: String,
    private val controller: EditionsProductController,
    private val completion: (Boolean) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A malformed string throws here, and completion is then never called.
        val id = UUID.fromString(uuidString)
        val performScrollOnFinish = {
            val currentModel = controller.model
            completion(
                if (currentModel != null) {
                    performScroll(id, currentModel)
                } else {
                    false
                },
            )
        }

        val modelContainsId = controller.model?.let { model ->
            model.latestEdition?.id == id || model.sections.any { edition -> edition.editions.any { it.id == id } }
        } ?: false
        if (!modelContainsId) {
            val contentProviderJob = controller.contentProvider?.updateWithSectionContainingEdition(id)
            if (contentProviderJob != null) {
                // Wait for the model to be populated when a section is missing
                contentProviderJob.join()
            }
        }
        performScrollOnFinish()
    }

    private fun performScroll(
        id: UUID,
        model: EditionsProductModel,
    ): Boolean {
        if (model.latestEdition?.id != id) {
            val adapter = controller.adapter ?: return false
            val selfAndAncestors = adapter.adapters ?: return false
            // Section positions begin after the offset plus one, e.g. index 2 in the first section
            // gives 1 + 1 + 2 = 4.
            var offset = 1
            var ancestorAbsoluteIndex = 0
            for (section in model.sections) {
                val indexRelativeToAncestor = section.editions.indexOfFirst { it.id == id }
                if (indexRelativeToAncestor != -1) {
                    val absoluteIndex = offset + 1 + indexRelativeToAncestor
                    controller.binding.mRecyclerView.smoothSnapToPosition(absoluteIndex)
                    return true
                }
                // The item count of adapters[n + 1] shifts the start of the next section, e.g. 10
                // items make index 0 of the second section 1 + 10 + 1 + 0 = 12.
                val ancestor = selfAndAncestors[ancestorAbsoluteIndex + 1]
                val numberOfItemsInThisAncestorOnly = ancestor.itemCount
                offset += numberOfItemsInThisAncestorOnly
                ancestorAbsoluteIndex++
            }
        }
        // Reached for the latest edition and also when no section holds the id, so both cases
        // report true.
        controller.binding.mRecyclerView.smoothSnapToPosition(0)
        return true
    }
}
