/*
 * Defines a closed set of singleton exception cases, so a when over them can be exhaustive without
 * an else branch.
 */
package fi.selbenix.editions

sealed class DownloadInfoException : Exception() {
    data object Network : DownloadInfoException()
    data object NoToken : DownloadInfoException()
    data object NoEntitlements : DownloadInfoException()
    data object InvalidEntitlements : DownloadInfoException()
    data object EntitlementsExpired : DownloadInfoException()
    data object Unknown : DownloadInfoException()
}
