/*
 * Evaluates parsed expression trees against an EvaluationContext, yielding values such as Int,
 * Double, String, Boolean, or whatever a namespace, function or macro supplies. A node is either
 * an atom (literal, unit-scaled number or reference) or a binary operation, and evaluation
 * recurses through both. References walk a chain of specifiers that look up names, call functions
 * or macros, or index lists, and each link feeds its result to the next. Arithmetic and comparison
 * operators evaluate both sides first and try type-specific implementations in a fixed order
 * before widening to Double, while AND, OR and nil-coalesce decide for themselves which side to
 * evaluate. A null result means an absent value; the require and conditional entry points turn
 * that into an EvaluationError.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.unsafeCast
import fi.selbenix.common.appconfig.n3k.ExpressionOperator
import fi.selbenix.common.appconfig.n3k.ExpressionTreeAtom
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReference
import fi.selbenix.common.appconfig.n3k.ExpressionTreeReferenceSpecifier
import kotlin.math.roundToInt
import kotlin.reflect.KClass

/**
 * Dispatches on the node kind, so every tree bottoms out in one of the atom cases below.
 */
fun evaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any? = when (expression) {
    is ExpressionTreeNode.Atom -> evaluate(expression.atom, context)
    is ExpressionTreeNode.Operation -> evaluate(expression.op, expression.p1, expression.p2, context)
}

/**
 * Builds the error from the class names of the expected and actual types and keeps the offending
 * node; evaluateConditional uses it for non-Boolean results.
 */
fun <E : Any, A : Any> badType(
    expression: ExpressionTreeNode,
    expected: KClass<E>,
    actual: KClass<A>,
): EvaluationError.BadExpressionType {
    return EvaluationError.BadExpressionType(expression, expected.toString(), actual.toString())
}

/**
 * A NumberAndUnit atom is passed to the context's scaler, so its value depends on that scaler
 * rather than on the literal alone.
 */
fun evaluate(atom: ExpressionTreeAtom, context: EvaluationContext): Any? = when (atom) {
    is ExpressionTreeAtom.Number -> atom.number
    is ExpressionTreeAtom.String -> atom.string
    is ExpressionTreeAtom.NumberAndUnit -> context.scaler.scale(atom.number, atom.unit)
    is ExpressionTreeAtom.Reference -> evaluate(atom.reference, context)
}

fun evaluate(reference: ExpressionTreeReference, context: EvaluationContext): Any? {
    // With no specifier, `null == false` is false, so a bare unknown name yields null instead of
    // throwing. Only a specifier explicitly marked non-optional makes a missing root an error.
    val firstValue = context.namespace[reference.name] ?: return if (reference.specifier?.isOptional == false) {
        throw EvaluationError.MissingReferenceValue(reference)
    } else {
        null
    }
    val specifier = reference.specifier
    return if (specifier != null) {
        evaluate(specifier, context, firstValue)
    } else {
        firstValue
    }
}

/**
 * Resolves one link of a specifier chain against the value produced by the previous link, then
 * recurses into the next link with its own result.
 */
fun evaluate(specifier: ExpressionTreeReferenceSpecifier, context: EvaluationContext, value: Any): Any? {
    return when (specifier) {
        is ExpressionTreeReferenceSpecifier.Name -> {
            // Map values are accepted here too, through asNamespace, provided all of their keys
            // are strings.
            val namespace = asNamespace(value) ?: throw badType(EvaluationNamespace::class, value)
            // A missing entry is tolerated when the link is optional or is the last in the chain.
            // A missing entry in the middle of a non-optional chain is an error, because later
            // links would have nothing to act on.
            val result = namespace[specifier.name] ?: return if (specifier.optional || specifier.specifier == null) {
                null
            } else {
                throw EvaluationError.MissingSpecifierValue(specifier)
            }
            val next = specifier.specifier ?: return result
            evaluate(next, context, result)
        }
        is ExpressionTreeReferenceSpecifier.Call -> {
            when (value) {
                is AnyFunc -> {
                    // Arguments are evaluated eagerly and may contain nulls, since evaluate, not
                    // requireEvaluate, is used.
                    val params = specifier.parameters.map { evaluate(it, context) }
                    val result = value.run(params) ?: return if (specifier.optional || specifier.specifier == null) {
                        null
                    } else {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                    val next = specifier.specifier ?: return result
                    evaluate(next, context, result)
                }
                is Macro -> {
                    // Macros receive the unevaluated parameter nodes and the context, so they
                    // decide what to evaluate and when.
                    val result = value.run(specifier.parameters, context) ?: return if (specifier.optional || specifier.specifier == null) {
                        null
                    } else {
                        throw EvaluationError.MissingSpecifierValue(specifier)
                    }
                    val next = specifier.specifier ?: return result
                    evaluate(next, context, result)
                }
                else -> throw EvaluationError.BadType("AnyFunc or Macro", value::class.toString())
            }
        }
        is ExpressionTreeReferenceSpecifier.Index -> {
            // The collection may be a plain List or a wrapper exposing one. The index expression
            // must evaluate to an Int or Double, and a Double is rounded, for example 1.6 becomes
            // index 2. A null index raises MissingValue.
            when (value) {
                is List<*> -> value
                is EvaluationNamespaceCollectionWrapper -> value.collection
                    ?: throw EvaluationError.BadType("List<Any>", value::class.toString())
                else -> throw EvaluationError.BadType("List<Any>", value::class.toString())
            }.let { list ->
                val index = evaluate(specifier.value, context)?.let { userValue ->
                    when (userValue) {
                        is Int -> userValue
                        is Double -> userValue.roundToInt()
                        else -> throw badType(Int::class, userValue)
                    }
                } ?: throw EvaluationError.MissingValue(specifier.value)
                // For a list of size 3, index 3 or above raises IndexOutOfBounds before the
                // element is read.
                if (list.size <= index) throw EvaluationError.IndexOutOfBounds(list, index)
                // A null element follows the same optional or last-link rule as a missing name.
                val element = list[index] ?: return if (specifier.optional || specifier.specifier == null) {
                    null
                } else {
                    throw EvaluationError.MissingSpecifierValue(specifier)
                }
                val next = specifier.specifier ?: return element
                evaluate(next, context, element)
            }
        }
    }
}

/**
 * Reports the expected class and the runtime class of the actual value, without the expression
 * node.
 */
private fun <E : Any, A : Any> badType(kc: KClass<E>, o: A): EvaluationError.BadType {
    return EvaluationError.BadType(kc.toString(), o::class.toString())
}

fun evaluate(
    operator: ExpressionOperator,
    node1: ExpressionTreeNode,
    node2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? {
    // Looks up the closure for the operator on every call and applies it to the raw operand nodes.
    return opNodeFunc(operator)(node1, node2, context)
}

/**
 * Function type from a node to its possibly-null value.
 */
typealias EvaluationFun = (ExpressionTreeNode) -> Any?

private typealias OpNodeFunc = (p1: ExpressionTreeNode, p2: ExpressionTreeNode, context: EvaluationContext) -> Any?

private fun opNodeFunc(op: ExpressionOperator): OpNodeFunc = when (op) {
    // Arithmetic and comparison operators use normalEvaluator, which evaluates both operands
    // before the operator sees them.
    ExpressionOperator.ADDITION -> normalEvaluator(Any::opAddition)
    ExpressionOperator.SUBTRACTION -> normalEvaluator(Any::opSubtraction)
    ExpressionOperator.MULTIPLICATION -> normalEvaluator(Any::opMultiplication)
    ExpressionOperator.DIVISION -> normalEvaluator(Any::opDivision)
    ExpressionOperator.EQUALS -> normalEvaluator(Any::opEquals)
    ExpressionOperator.NOT_EQUALS -> normalEvaluator(Any::opNotEquals)
    ExpressionOperator.LT -> normalEvaluator(Any::opLT)
    ExpressionOperator.LTE -> normalEvaluator(Any::opLTE)
    ExpressionOperator.GT -> normalEvaluator(Any::opGT)
    ExpressionOperator.GTE -> normalEvaluator(Any::opGTE)
    // AND, OR and nil-coalesce receive unevaluated nodes so they can skip the right operand.
    ExpressionOperator.AND -> ::evaluateAnd
    ExpressionOperator.OR -> ::evaluateOr
    ExpressionOperator.NIL_COALESCE -> ::evaluateNilCoalesce
}

/**
 * Evaluates the left node before the right one, and raises MissingValue naming whichever operand
 * came back null first.
 */
private fun normalEvaluator(function: (Any, Any) -> Any?): OpNodeFunc = { node1, node2, context ->
    function(
        node1.run {
            evaluate(this, context) ?: throw EvaluationError.MissingValue(this)
        },
        node2.run {
            evaluate(this, context) ?: throw EvaluationError.MissingValue(this)
        },
    )
}

/**
 * Applies the function only when both operands are of type T, which is possible because T is
 * reified. Otherwise it returns null so a caller can try the next type in its chain.
 */
private inline fun <reified T> op(function: (T, T) -> T, left: Any, right: Any): T? =
    (left as? T)?.let { l -> (right as? T)?.let { r -> function(l, r) } }

private inline fun <reified T> boolOp(function: (T, T) -> Boolean, left: Any, right: Any): Boolean? =
    (left as? T)?.let { l -> (right as? T)?.let { r -> function(l, r) } }

private inline fun <reified T> compareOp(function: (T, T) -> Int, left: Any, right: Any): Int? =
    (left as? T)?.let { l -> (right as? T)?.let { r -> function(l, r) } }

/**
 * Same-type Int, Double and Float pairs keep their type; for example 2 + 3 gives Int 5. Mixed
 * numbers are widened, so 2 + 0.5 gives Double 2.5. Two Strings concatenate, but a String plus a
 * number matches nothing and raises InvalidOperation.
 */
private infix fun Any.opAddition(right: Any): Any {
    return op<Int>({ a, b -> a + b }, this, right)
        ?: op<Double>({ a, b -> a + b }, this, right)
        ?: op<Float>({ a, b -> a + b }, this, right)
        ?: op<String>({ a, b -> a + b }, this, right)
        ?: opAsDouble({ a, b -> a + b }, this, right) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.ADDITION, this, right)
}

/**
 * Follows the same type order as addition, without the String case.
 */
private infix fun Any.opSubtraction(right: Any): Any {
    return op<Int>({ a, b -> a - b }, this, right)
        ?: op<Double>({ a, b -> a - b }, this, right)
        ?: op<Float>({ a, b -> a - b }, this, right)
        ?: opAsDouble({ a, b -> a - b }, this, right) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.SUBTRACTION, this, right)
}

private infix fun Any.opMultiplication(right: Any): Any {
    return op<Int>({ a, b -> a * b }, this, right)
        ?: op<Double>({ a, b -> a * b }, this, right)
        ?: op<Float>({ a, b -> a * b }, this, right)
        ?: opAsDouble({ a, b -> a * b }, this, right) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.MULTIPLICATION, this, right)
}

/**
 * Int by Int uses integer division, so 7 / 2 gives 3, while 7 / 2.0 is widened and gives 3.5.
 */
private infix fun Any.opDivision(right: Any): Any {
    return op<Int>({ a, b -> a / b }, this, right)
        ?: op<Double>({ a, b -> a / b }, this, right)
        ?: op<Float>({ a, b -> a / b }, this, right)
        ?: opAsDouble({ a, b -> a / b }, this, right) ?: throw EvaluationError.InvalidOperation(ExpressionOperator.DIVISION, this, right)
}

/**
 * Exact matches are tried for Int, Double and String first; mixed numbers are then compared as
 * Doubles, so 1 == 1.0 is true. A pair matching none of these, such as a String and an Int, raises
 * InvalidOperation.
 */
private infix fun Any.opEquals(right: Any): Boolean {
    return boolOp<Int>({ a, b -> a == b }, this, right)
        ?: boolOp<Double>({ a, b -> a == b }, this, right)
        ?: boolOp<String>({ a, b -> a == b }, this, right)
        ?: nullComparison({ a, b -> a == b }, this, right)
        ?: numericComparison({ a, b -> a == b }, this, right)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.EQUALS, this, right)
}

/**
 * Negates the same chain as opEquals, so unsupported pairs throw here as well rather than counting
 * as unequal; the error names NOT_EQUALS.
 */
private infix fun Any.opNotEquals(right: Any): Boolean {
    return !(
        boolOp<Int>({ a, b -> a == b }, this, right)
            ?: boolOp<Double>({ a, b -> a == b }, this, right)
            ?: boolOp<String>({ a, b -> a == b }, this, right)
            ?: nullComparison({ a, b -> a == b }, this, right)
            ?: numericComparison({ a, b -> a == b }, this, right)
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.NOT_EQUALS, this, right)
        )
}

/**
 * Only numbers are ordered. Int and Double pairs compare directly, mixed pairs as Doubles, and
 * anything else, Strings included, raises InvalidOperation.
 */
private infix fun Any.opLT(right: Any): Boolean {
    return compareOp<Int>({ a, b -> a.compareTo(b) }, this, right)?.let { it < 0 }
        ?: compareOp<Double>({ a, b -> a.compareTo(b) }, this, right)?.let { it < 0 }
        ?: numericComparison({ a, b -> a.lessThan(b) }, this, right)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LT, this, right)
}

private infix fun Any.opLTE(right: Any): Boolean {
    return compareOp<Int>({ a, b -> a.compareTo(b) }, this, right)?.let { it <= 0 }
        ?: compareOp<Double>({ a, b -> a.compareTo(b) }, this, right)?.let { it <= 0 }
        ?: numericComparison({ a, b -> a.lessThanOrEqual(b) }, this, right)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.LTE, this, right)
}

private infix fun Any.opGT(right: Any): Boolean {
    return compareOp<Int>({ a, b -> a.compareTo(b) }, this, right)?.let { it > 0 }
        ?: compareOp<Double>({ a, b -> a.compareTo(b) }, this, right)?.let { it > 0 }
        ?: numericComparison({ a, b -> a.greaterThan(b) }, this, right)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GT, this, right)
}

private infix fun Any.opGTE(right: Any): Boolean {
    return compareOp<Int>({ a, b -> a.compareTo(b) }, this, right)?.let { it >= 0 }
        ?: compareOp<Double>({ a, b -> a.compareTo(b) }, this, right)?.let { it >= 0 }
        ?: numericComparison({ a, b -> a.greaterThanOrEqual(b) }, this, right)
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.GTE, this, right)
}

/**
 * Returns null when both values are present, deferring to later checks. Otherwise it compares
 * their null flags, so two nulls count as equal.
 */
private fun nullComparison(function: (Boolean, Boolean) -> Boolean, p1: Any?, p2: Any?): Boolean? {
    return if (p1 == null || p2 == null) function(p1 == null, p2 == null) else null
}

/**
 * Widens both sides with asDouble and yields null unless both are numeric.
 */
private fun numericComparison(
    function: (Double, Double) -> Boolean,
    left: Any,
    right: Any,
): Boolean? {
    return asDouble(left)?.let { l -> asDouble(right)?.let { r -> function(l, r) } }
}

/**
 * Numeric fallback for arithmetic; Long or mixed operands end here and always produce a Double.
 */
private fun opAsDouble(
    function: (Double, Double) -> Double,
    left: Any,
    right: Any,
): Double? {
    return asDouble(left)?.let { l -> asDouble(right)?.let { r -> function(l, r) } }
}

private fun evaluateOr(
    p1: ExpressionTreeNode,
    p2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? {
    // The left side must be a non-null Boolean. The error carries both nodes, not the offending
    // value.
    val leftBool = (evaluate(p1, context) ?: throw EvaluationError.MissingValue(p1)) as? Boolean
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, p1, p2)
    // The `||` short-circuits, so the right node is never evaluated when the left is true, and its
    // errors cannot surface.
    return leftBool || (
        (evaluate(p2, context) ?: throw EvaluationError.MissingValue(p2)) as? Boolean
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.OR, p1, p2)
        )
}

private fun evaluateAnd(
    p1: ExpressionTreeNode,
    p2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? {
    val leftBool = (evaluate(p1, context) ?: throw EvaluationError.MissingValue(p1)) as? Boolean
        ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, p1, p2)
    // The `&&` short-circuits, so the right node is evaluated only when the left is true.
    return leftBool && (
        (evaluate(p2, context) ?: throw EvaluationError.MissingValue(p2)) as? Boolean
            ?: throw EvaluationError.InvalidOperation(ExpressionOperator.AND, p1, p2)
        )
}

private fun evaluateNilCoalesce(
    p1: ExpressionTreeNode,
    p2: ExpressionTreeNode,
    context: EvaluationContext,
): Any? {
    // The right side is evaluated only when the left yields null. An exception from the left side
    // still propagates. If both sides are null, the error names the right node.
    return evaluate(p1, context) ?: evaluate(p2, context) ?: throw EvaluationError.MissingValue(p2)
}

/**
 * Used for condition expressions: the result must be present and a Boolean; otherwise it raises
 * MissingValue or BadExpressionType with the actual class.
 */
fun evaluateConditional(conditional: ExpressionTreeNode, context: EvaluationContext): Boolean {
    val result = evaluate(conditional, context) ?: throw EvaluationError.MissingValue(conditional)
    return result as? Boolean ?: throw badType(conditional, Boolean::class, result::class)
}

/**
 * Non-null variant of evaluate, for callers that cannot accept an absent value.
 */
fun requireEvaluate(expression: ExpressionTreeNode, context: EvaluationContext): Any {
    return evaluate(expression, context) ?: throw EvaluationError.MissingValue(expression)
}

/**
 * Widens the four numeric boxed types to Double; any other value, including strings, yields null.
 */
fun asDouble(value: Any): Double? {
    return when (value) {
        is Int -> value.toDouble()
        is Long -> value.toDouble()
        is Float -> value.toDouble()
        is Double -> value
        else -> null
    }
}

/**
 * Wraps compareTo so it can be passed as an infix comparison lambda in numericComparison.
 */
private infix fun Double.lessThan(other: Double): Boolean {
    return compareTo(other) < 0
}

private infix fun Double.lessThanOrEqual(other: Double): Boolean {
    return compareTo(other) <= 0
}

private infix fun Double.greaterThan(other: Double): Boolean {
    return compareTo(other) > 0
}

private infix fun Double.greaterThanOrEqual(other: Double): Boolean {
    return compareTo(other) >= 0
}

/**
 * Wraps a Map only when every key is a String; an empty map qualifies. Any other value yields
 * null.
 */
fun asNamespace(value: Any): EvaluationNamespace? {
    return when (value) {
        is EvaluationNamespace -> value
        is Map<*, *> -> value.takeIf { map -> map.all { it.key is String } }?.let { MapNamespace(it.unsafeCast()) }
        else -> null
    }
}

/**
 * Like asDouble, but raises BadType for non-numeric values instead of returning null.
 */
fun forceAsDouble(value: Any): Double = asDouble(value) ?: throw EvaluationError.BadType("Double or Int", value::class.toString())

/**
 * The receiver forms compile to static methods with the same JVM signatures as the top-level
 * functions, so each needs a distinct JvmName.
 */
@JvmName("evaluateReceiver")
fun ExpressionTreeNode.evaluate(context: EvaluationContext): Any? = evaluate(this, context)

@JvmName("requireEvaluateReceiver")
fun ExpressionTreeNode.requireEvaluate(context: EvaluationContext): Any = requireEvaluate(this, context)

@JvmName("evaluateConditionalReceiver")
fun ExpressionTreeNode.evaluateConditional(context: EvaluationContext): Boolean = evaluateConditional(this, context)

@JvmName("asDoubleReceiver")
fun Any.asDouble(): Double? = asDouble(this)

@JvmName("forceAsDoubleReceiver")
fun Any.forceAsDouble(): Double = forceAsDouble(this)

@JvmName("asNamespaceReceiver")
fun Any.asNamespace(): EvaluationNamespace? = asNamespace(this)
