/*
 * Function object that returns LibraryApplication.onStartAction's result each time it is invoked.
 */
package fi.selbenix.maggio.library

class LibraryApplicationLambda12 : () -> Any? {
    override fun invoke(): Any? {
        return LibraryApplication.onStartAction()
    }
}
