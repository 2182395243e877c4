/*
 * An exception that carries a download error text, which it returns as its message.
 */
package fi.selbenix.maggio.reader.loading

internal class DownloadErrorException(
    override val message: String,
) : Exception()
