/*
 * Fetches the current Firebase messaging token and passes it to one of two callbacks, both run on
 * the main thread, and reports failures through the Librarian before calling the error callback.
 */
package fi.selbenix.maggio.library.notifications

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.firebase.messaging.FirebaseMessaging

import fi.selbenix.maggio.library.Librarian

class FirebaseTokenUpdater() {

    /**
     * Holds the pending token task from request until either listener fires, then is cleared.
     */
    private var instanceIdTask: Task<String>? = null

    fun updateToken(
        completion: (String?) -> Unit,
        error: (Exception) -> Unit
    ) {
        FirebaseMessaging.getInstance().token.apply {
            addOnSuccessListener(TaskExecutors.MAIN_THREAD) { token ->
                completion(token)
                instanceIdTask = null
            }
            addOnFailureListener(TaskExecutors.MAIN_THREAD) { e ->
                Librarian.reportError("Error getting Firebase ID", e)
                error(e)
                instanceIdTask = null
            }
        }.also { instanceIdTask = it }
    }
}
