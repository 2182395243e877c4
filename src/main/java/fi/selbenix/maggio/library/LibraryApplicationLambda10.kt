/*
 * Function object that returns whatever LibraryApplication.onCreateAction returns when invoked.
 */
package fi.selbenix.maggio.library

class LibraryApplicationLambda10 : () -> Any? {
    override fun invoke(): Any? {
        return LibraryApplication.onCreateAction()
    }
}
