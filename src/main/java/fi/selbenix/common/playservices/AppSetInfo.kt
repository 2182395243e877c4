/*
 * Holds an app set ID and scope, both nullable; empty() gives the all-null value used when lookup
 * fails.
 */
package fi.selbenix.common.playservices

data class AppSetInfo(
    val identifier: String?,
    val scope: Int?
) {
    companion object {
        fun empty(): AppSetInfo {
            return AppSetInfo(
                identifier = null,
                scope = null
            )
        }
    }
}
