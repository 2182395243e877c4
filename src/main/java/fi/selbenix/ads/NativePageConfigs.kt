/*
 * Holds a list of native page configurations; empty() gives one with no configurations.
 */
package fi.selbenix.ads

data class NativePageConfigs(val configs: List<NativePageConfig>) {
    companion object {
        fun empty(): NativePageConfigs = NativePageConfigs(configs = listOf())
    }
}
