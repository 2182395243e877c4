/*
 * Sets a bookmarks gateway on a Maggio instance by calling its declared setBookmarksGateway method
 * through reflection; failures are logged, not thrown.
 */
@file:JvmName("MaggioPrivateApi")

package fi.selbenix.maggio.library.util

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

import java.lang.reflect.Method

@Throws(Exception::class)
fun getSetBookmarksGatewayMethod(): Method =
        Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)

fun injectBookmarksGateway(maggio: Maggio, gateway: BookmarksGateway?) {
    try {
        val setBookmarksGatewayMethod = getSetBookmarksGatewayMethod()
        // Lets the call reach the method even when it is not public.
        setBookmarksGatewayMethod.isAccessible = true
        // A null gateway is passed to the setter as is.
        setBookmarksGatewayMethod.invoke(maggio, gateway)
    } catch (e: Exception) {
        Log.error(e)
    }
}
