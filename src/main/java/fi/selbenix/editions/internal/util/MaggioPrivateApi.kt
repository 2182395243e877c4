/*
 * Looks up Maggio methods by name and signature and invokes them to set a bookmarks gateway, set a
 * reader configuration, or invalidate the shared instance. JvmName makes these top-level functions
 * callable from Java as static members of MaggioPrivateApi. Each inject or invalidate call makes
 * its method accessible first and only logs exceptions, so a failed lookup or invocation is
 * skipped without notice.
 */
@file:JvmName("MaggioPrivateApi")

package fi.selbenix.editions.internal.util

import fi.selbenix.common.Log
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import fi.selbenix.maggio.reader.editions.EditionsReaderConfiguration

// Reaches non-public Maggio members through reflection
fun getInvalidateInstanceMethod() =
  Maggio::class.java.getDeclaredMethod("invalidateInstance")

fun getSetBookmarksGatewayMethod() =
  Maggio::class.java.getDeclaredMethod("setBookmarksGateway", BookmarksGateway::class.java)

fun getSetEditionsReaderConfigurationMethod() =
  Maggio::class.java.getDeclaredMethod(
    "setEditionsReaderConfiguration",
    EditionsReaderConfiguration::class.java
  )

internal fun injectBookmarksGateway(maggio: Maggio, gateway: BookmarksGateway?) {
  try {
    val m = getSetBookmarksGatewayMethod()
    m.isAccessible = true
    m(maggio, gateway)
  } catch (e: Exception) {
    Log.error(e) // internal API changed
  }
}

internal fun injectEditionsReaderConfiguration(
  maggio: Maggio,
  readerConfiguration: EditionsReaderConfiguration
) {
  try {
    val m = getSetEditionsReaderConfigurationMethod()
    m.isAccessible = true
    m(maggio, readerConfiguration)
  } catch (e: Exception) {
    Log.error(e) // internal API changed
  }
}

internal fun invalidateInstance() {
  try {
    val m = getInvalidateInstanceMethod()
    m.isAccessible = true
    // This is a static method, so it takes no receiver.
    m(null)
  } catch (e: Exception) {
    Log.error(e) // internal API changed
  }
}
