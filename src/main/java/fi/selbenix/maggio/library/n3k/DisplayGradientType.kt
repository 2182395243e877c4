/*
 * Gradient kinds used for display; the companion maps configured gradient kinds, and LINEAR
 * becomes AXIAL, the only kind.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.GradientKind

enum class DisplayGradientType {
    AXIAL;

    internal companion object {
        fun fromGradientKind(kind: GradientKind): DisplayGradientType {
            return when (kind) {
                GradientKind.LINEAR -> AXIAL
            }
        }
    }
}
