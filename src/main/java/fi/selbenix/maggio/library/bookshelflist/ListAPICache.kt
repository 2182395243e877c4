/*
 * Caches one raw string through a persistence backend and runs every save, read and delete on the
 * shared file-system executor. Writes and deletes are fire-and-forget, and reads come back as a
 * Single.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.ExecutorPool
import io.reactivex.Single

import java.io.File

class ListAPICache (private val persistence: ListAPICachePersistence) {
    constructor(file: File): this(ListAPICacheFile(file))

    private val fsExecutor = ExecutorPool.fsExecutor

    fun cache(data: String) {
        fsExecutor.execute { persistence.save(data) }
    }

    fun read(): Single<String> = Single.create<String> { cb ->
        fsExecutor.execute {
            try {
                // A null from persistence throws here, so a missing cache reaches the subscriber
                // as an error, just like a read failure.
                cb.onSuccess(persistence.read()!!)
            } catch (e: Exception) {
                cb.onError(e)
            }
        }
    }

    fun delete() {
        fsExecutor.execute { persistence.delete() }
    }
}
