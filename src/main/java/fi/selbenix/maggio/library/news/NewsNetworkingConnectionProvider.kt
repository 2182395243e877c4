package fi.selbenix.maggio.library.news

import java.net.URL
import java.net.URLConnection

/**
 * Opens the connections through which [NewsNetworking] downloads articles and their assets.
 */
interface NewsNetworkingConnectionProvider {
    fun openConnection(url: URL): URLConnection
}
