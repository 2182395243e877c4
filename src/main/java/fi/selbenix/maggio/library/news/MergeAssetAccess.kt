/*
 * Wraps a name-to-bytes lookup so callers read files only through data; the companion builds one
 * backed by an asset pack.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.assetpacks.AssetPack

data class MergeAssetAccess(
    private val dataForFile: (name: String) -> ByteArray?,
) {
    companion object {
        @JvmStatic
        fun newWithAssetPack(assetPack: AssetPack): MergeAssetAccess {
            return MergeAssetAccess(assetPack::getDataFile)
        }
    }

    /**
     * Passes the lookup's result through unchanged, so a null reaches the caller as is.
     */
    fun data(name: String): ByteArray? {
        return dataForFile(name)
    }
}
