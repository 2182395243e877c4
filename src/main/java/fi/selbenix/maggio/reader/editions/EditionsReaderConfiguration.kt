package fi.selbenix.maggio.reader.editions

/**
 * How editions are presented: with the Compose editions reader ([EditionsReaderActivity]) or the
 * legacy reader, whether crosswords are enabled, and whether ads are placed into the edition
 * dynamically rather than pre-placed by the editors.
 */
data class EditionsReaderConfiguration(
    val useEditionsReader: Boolean,
    val crosswordsConfig: CrosswordsConfig,
    val useDynamicAds: Boolean,
)
