/*
 * Holds either an inline color pair or a reference given as a list of strings.
 */
package fi.selbenix.common.appconfig.n3k

sealed class ColorVariantsOrReference {
    data class Value(val variants: ColorVariants) : ColorVariantsOrReference()
    data class Ref(val reference: List<String>) : ColorVariantsOrReference()

    /**
     * asValue and asRef each return null when the instance is the other case.
     */
    val asValue: Value?
        get() = this as? Value

    val asRef: Ref?
        get() = this as? Ref
}
