/*
 * The requests a list can make: fetch everything, add one item with a body, or delete one item.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Operation {
    object GetAll : Operation()

    class Add(
        val list: String,
        val item: String,
        val body: Map<String, Any>,
    ) : Operation()

    class Delete(
        val list: String,
        val item: String,
    ) : Operation()
}
