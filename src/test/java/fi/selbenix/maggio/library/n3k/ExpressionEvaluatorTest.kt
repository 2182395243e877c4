/*
 * Parses expression JSON with Gson and the spec's type adapters, then evaluates it in a
 * DefaultContext. The namespace holds the standard functions, a self map with count 3 and title
 * News, and any extra names. The context uses a screen scale of 2 and a text scale of 1.5. The
 * tests cover mixed arithmetic, units, optional names, short-circuit logic and spec templates.
 */
package fi.selbenix.maggio.library.n3k

import com.google.gson.GsonBuilder
import fi.selbenix.common.appconfig.n3k.ExpressionTreeNode
import fi.selbenix.common.appconfig.n3k.registerTypeAdapters
import fi.selbenix.maggio.library.n3k.N3kSpecJson.call
import fi.selbenix.maggio.library.n3k.N3kSpecJson.num
import fi.selbenix.maggio.library.n3k.N3kSpecJson.op
import fi.selbenix.maggio.library.n3k.N3kSpecJson.ref
import fi.selbenix.maggio.library.n3k.N3kSpecJson.spec
import fi.selbenix.maggio.library.n3k.N3kSpecJson.str
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Expressions of the layout spec, parsed as the spec asset is and evaluated against names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ExpressionEvaluatorTest {
    private val gson = GsonBuilder().also { registerTypeAdapters(it) }.create()

    private fun expression(json: String) = gson.fromJson(json, ExpressionTreeNode::class.java)

    private fun evaluate(json: String, names: Map<String, Any?> = emptyMap()): Any? {
        // In the + of maps later entries win, so extra names can replace self or a standard
        // function.
        val namespace = makeStandardFunctionsMap(LiveFunctionEnvironment(UserIsSignedInProvider { false })) +
            mapOf("self" to mapOf("count" to 3, "title" to "News")) + names
        val context = DefaultContext(
            AssetAccess({ null }, { null }, { null }),
            DateFormatters(emptyMap(), emptyMap()),
            Fonts(listOf()),
            ValueScaler(screenScale = 2.0, textScale = 1.5),
            MapNamespace(namespace),
            TypefaceMetrics(),
        )
        // Given a parsed node, this call resolves to the package's evaluate, not to this helper,
        // whose first parameter is a String.
        return evaluate(expression(json), context)
    }

    @Test
    fun arithmeticAndComparisonsMixIntsDoublesStringsAndUnits() {
        assertEquals(3.5, evaluate(op("+", ref("self.count"), num(0.5))))
        // Two ints divide as ints, so 3 / 2 gives 1.
        assertEquals(1, evaluate(op("/", ref("self.count"), ref("two")), mapOf("two" to 2)))
        assertEquals("News!", evaluate(op("+", ref("self.title"), str("!"))))
        assertEquals(true, evaluate(op("==", ref("self.count"), num(3))))
        assertEquals(true, evaluate(op("<=", num(2.5), ref("self.count"))))
        // The results match 10 px divided by the screen scale, 10 / 2 = 5.0, and 10 sp multiplied
        // by the text scale, 10 × 1.5 = 15.0.
        assertEquals(5.0, evaluate("""{"atom": {"n_u": {"n": 10, "u": "px"}}}"""))
        assertEquals(15.0, evaluate("""{"atom": {"n_u": {"n": 10, "u": "sp"}}}"""))
        assertThrows(EvaluationError.InvalidOperation::class.java) { evaluate(op("-", ref("self.title"), num(1))) }
    }

    @Test
    fun missingNamesAreNullOnlyWhereOptionalAndCoalesce() {
        // A trailing ? makes a missing name null, and without it a missing name throws. A null
        // from an optional name used in + throws MissingValue.
        assertNull(evaluate(ref("self.subtitle?")))
        assertEquals("none", evaluate(op("??", ref("self.subtitle?"), str("none"))))
        assertThrows(EvaluationError.MissingReferenceValue::class.java) { evaluate(ref("article.title")) }
        assertThrows(EvaluationError.MissingValue::class.java) { evaluate(op("+", ref("self.subtitle?"), str("x"))) }
    }

    @Test
    fun logicAndIfEvaluateOnlyTheBranchTaken() {
        // The right side names a missing article, so these pass only if it is never evaluated.
        assertEquals(false, evaluate(op("&&", ref("false"), ref("article.title"))))
        assertEquals(true, evaluate(op("||", ref("true"), ref("article.title"))))
        assertEquals("many", evaluate(call("if", op(">", ref("self.count"), num(2)), str("many"), ref("article.title"))))
        assertThrows(EvaluationError.InvalidOperation::class.java) { evaluate(op("&&", num(1), ref("true"))) }
        // The if condition must be a boolean; 1 fails conversion rather than being taken as true.
        assertThrows(RunError.ParameterConversionFailure::class.java) { evaluate(call("if", num(1), str("a"), str("b"))) }
    }

    @Test
    fun templatesOfTheSpecAreCalledWithTheirParameters() {
        val layoutSpec = LayoutSpecProviderKt.processAsset(
            spec(
                articleLayouts = listOf(),
                templates = """[{"twice": {"parameters": ["x"], "body": {"expression": ${op("*", ref("x"), num(2))}}}}]""",
            ).toByteArray()
        )!!

        // The spec's templates become macros passed as extra names, so twice(3) gives 3 × 2 as the
        // double 6.0.
        assertEquals(6.0, evaluate(call("twice", ref("self.count")), Templates(layoutSpec).macros))
    }
}
