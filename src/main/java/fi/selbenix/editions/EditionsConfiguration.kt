/*
 * Holds the editions settings, currently only where edition data is stored.
 */
package fi.selbenix.editions

import fi.selbenix.common.StorageOption

data class EditionsConfiguration(
    val storageLocation: StorageOption = StorageOption.INTERNAL,
)
