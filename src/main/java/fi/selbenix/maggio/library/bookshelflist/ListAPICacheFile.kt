/*
 * Stores the cached string in a single file using the Helpers disk routines.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.Helpers

import java.io.File

class ListAPICacheFile(private val file: File): ListAPICachePersistence {
    override fun delete() {
        // The result of File.delete is ignored, so a file that is already missing is not an error.
        file.delete()
    }

    override fun read(): String? = Helpers.loadStringFromDisk(file)

    override fun save(data: String) {
        Helpers.saveStringToDisk(file, data)
    }
}
