/*
 * A leaf value in an expression tree: a reference, a plain number, a string, or a number with a
 * SizeUnit. Casting accessors return null for the other cases.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.annotations.SerializedName

sealed class ExpressionTreeAtom {
    data class Reference(@SerializedName("ref") val reference: ExpressionTreeReference) : ExpressionTreeAtom()

    data class Number(val number: Double) : ExpressionTreeAtom()

    data class String(val string: kotlin.String) : ExpressionTreeAtom()

    /**
     * In JSON, the keys n and u carry the value and its unit.
     */
    data class NumberAndUnit(
        @SerializedName("n") val number: Double,
        @SerializedName("u") val unit: SizeUnit,
    ) : ExpressionTreeAtom()

    val asReference: Reference? get() = this as? Reference
    val asNumber: Number? get() = this as? Number
    val asString: String? get() = this as? String
    val asNumberAndUnit: NumberAndUnit? get() = this as? NumberAndUnit
}
