/*
 * Fetches the AdManager instance and its AppdataNetworking by calling declared methods
 * reflectively after making them accessible. Failures differ: the instance lookup returns null,
 * while the networking lookup rethrows as IllegalStateException.
 */
package fi.selbenix.editions.internal.util

import fi.selbenix.ads.AdManager
import fi.selbenix.common.interfaces.AppdataNetworking

// Reaches non-public AdManager members through reflection
object AdsPrivateApi {

  fun adManagerInstance(): AdManager? {
    return try {
      val m = getAdManagerMethod()
      m.isAccessible = true
      // This is a static method, so it takes no receiver, and a result that is not an AdManager
      // becomes null.
      m(null) as? AdManager
    } catch (e: Exception) {
      null
    }
  }

  fun appdataNetworking(adManager: AdManager): AppdataNetworking {
    try {
      val m = getAppdataNetworkingMethod()
      m.isAccessible = true
      return m(adManager) as AppdataNetworking
    } catch (e: Exception) {
      throw IllegalStateException(e) // internal API changed
    }
  }

  fun getAdManagerMethod() =
    AdManager::class.java.getDeclaredMethod("getInstance")

  fun getAppdataNetworkingMethod() =
    AdManager::class.java.getDeclaredMethod("getAppdataNetworking")
}
