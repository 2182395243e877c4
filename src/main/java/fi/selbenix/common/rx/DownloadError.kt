/*
 * An exception carrying a URL alongside the wrapped cause.
 */
package fi.selbenix.common.rx

import java.net.URL

class DownloadError(val url: URL, cause: Throwable) : Exception(cause)
