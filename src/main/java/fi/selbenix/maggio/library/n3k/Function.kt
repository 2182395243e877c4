/*
 * Builds the table of names that expressions can resolve: fixed color constants, boolean literals,
 * platform and version values, the imported macros, and callable functions. Each function is a
 * FixedSizeFunc or FixedSizeFuncWithNil wrapping a lambda over the argument list. The inline
 * lambdas cast each argument to the type they expect and throw RunError.ParameterConversionFailure
 * with the argument index, the value and the expected class name when it does not fit. The
 * FunctionEnvironment passed in supplies the sign-in value and the locale for case conversion.
 * makeStandardFunctions is the entry point and wraps the finished map in a MapNamespace.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.maggio.library.n3k.functions.areSameDay
import fi.selbenix.maggio.library.n3k.functions.colorLightDarkFunc
import fi.selbenix.maggio.library.n3k.functions.colorSingleFunc
import fi.selbenix.maggio.library.n3k.functions.colorWithAlphaFunc
import fi.selbenix.maggio.library.n3k.functions.getAttrFunc
import fi.selbenix.maggio.library.n3k.functions.isEmptyFunc
import fi.selbenix.maggio.library.n3k.functions.isNilFunc
import fi.selbenix.maggio.library.n3k.functions.isSameYear
import fi.selbenix.maggio.library.n3k.functions.isToday
import fi.selbenix.maggio.library.n3k.functions.lengthFunc
import fi.selbenix.maggio.library.n3k.functions.numberAsInt
import fi.selbenix.maggio.library.n3k.functions.roundFunc
import fi.selbenix.maggio.library.n3k.functions.textAlignmentFunc
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleDoubleFunc2
import fi.selbenix.maggio.library.n3k.functions.wrapDoubleDoubleFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapIntBoolFunc1
import fi.selbenix.maggio.library.n3k.functions.wrapStringStringFunc1
import fi.selbenix.maggio.library.n3k.functions.zeroPadFunc
import fi.selbenix.maggio.library.n3k.macros.DateFormat
import fi.selbenix.maggio.library.n3k.macros.Filter
import fi.selbenix.maggio.library.n3k.macros.If
import fi.selbenix.maggio.library.n3k.macros.LastWhere
import fi.selbenix.maggio.library.n3k.macros.OptMap
import java.util.Date
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Each call builds a fresh map, so every namespace reflects the environment passed at that moment.
 */
fun makeStandardFunctions(environment: FunctionEnvironment): MapNamespace {
    return MapNamespace(makeStandardFunctionsMap(environment))
}

/**
 * Keys are the names that expressions use. Values are either plain constants or function objects
 * that are invoked with an argument list.
 */
fun makeStandardFunctionsMap(environment: FunctionEnvironment): Map<String, Any> {
    // "isSignedIn" reads environment.isSignedIn once, while this map is built. The lowercase and
    // uppercase lambdas instead read environment.locale on every call, so a later locale change
    // reaches them but not the captured sign-in value.
    return mapOf(
        "clearColor" to DisplayColorVariants.clear,
        "amberColor" to DisplayColorVariants.single(0xffffbf00.toInt()),
        "azureColor" to DisplayColorVariants.single(0xff007fff.toInt()),
        "blueColor" to DisplayColorVariants.single(0xff0000ff.toInt()),
        "blackColor" to DisplayColorVariants.single(0xff000000.toInt()),
        "cadmiumColor" to DisplayColorVariants.single(0xffe30022.toInt()),
        "celadonColor" to DisplayColorVariants.single(0xffface1af.toInt() and 0xffffffff.toInt()),
        "cyanColor" to DisplayColorVariants.single(0xff00ffff.toInt()),
        "greenColor" to DisplayColorVariants.single(0xff00ff00.toInt()),
        "indigoColor" to DisplayColorVariants.single(0xff4b0082.toInt()),
        "lavenderColor" to DisplayColorVariants.single(0xfff4bbff.toInt()),
        "limeColor" to DisplayColorVariants.single(0xffbfff00.toInt()),
        "magentaColor" to DisplayColorVariants.single(0xffff00ff.toInt()),
        "orangeColor" to DisplayColorVariants.single(0xffffa500.toInt()),
        "pinkColor" to DisplayColorVariants.single(0xffffc0cb.toInt()),
        "redColor" to DisplayColorVariants.single(0xffff0000.toInt()),
        "violetColor" to DisplayColorVariants.single(0xffee82ee.toInt()),
        "whiteColor" to DisplayColorVariants.single(0xffffffff.toInt()),
        "yellowColor" to DisplayColorVariants.single(0xffffff00.toInt()),

        "false" to false,
        "true" to true,

        "platform" to "Android",
        "version" to 2024120040,

        "dateFormat" to DateFormat,
        "filter" to Filter,
        "if" to If,
        "lastWhere" to LastWhere,
        "optMap" to OptMap,

        "areSameDay" to FixedSizeFunc(2u) { args: List<Any?> ->
            val date1: Date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())
            // Arguments are converted in order, so areSameDay("x", "y") fails on index 0 before
            // the second value is examined.
            val date2: Date = args[1] as? Date ?: throw RunError.ParameterConversionFailure(1, args[1], Date::class.toString())

            // The lambda's last expression is the function's result, here the value areSameDay
            // computes for the two converted dates.
            areSameDay(date1, date2)
        },
        "ceil" to wrapDoubleDoubleFunc1(::ceil),

        "color" to colorSingleFunc,
        "colorLightDark" to colorLightDarkFunc,
        "colorWithAlpha" to colorWithAlphaFunc,

        "double" to FixedSizeFuncWithNil(1u) { args: List<Any?> ->
            args[0]?.let { asDouble(it) }?.toDouble() ?: throw RunError.ParameterConversionFailure(0, args[0], Double::class.toString())
        },

        "floor" to wrapDoubleDoubleFunc1(::floor),
        "font" to FixedSizeFuncWithNil(1u) { args: List<Any?> ->
            args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
        },

        "getAttr" to getAttrFunc,

        "int" to FixedSizeFuncWithNil(1u) { args: List<Any?> ->
            numberAsInt(args[0])?.toInt() ?: throw RunError.ParameterConversionFailure(0, args[0], Int::class.toString())
        },

        "isEmpty" to isEmptyFunc,
        "isEven" to wrapIntBoolFunc1 { it % 2 == 0 },
        "isNil" to isNilFunc,
        "isOdd" to wrapIntBoolFunc1 { it % 2 != 0 },

        "isSameYear" to FixedSizeFuncWithNil(1u) { args: List<Any?> ->
            val date: Date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())

            // Only one Date is passed on, unlike areSameDay, which takes two arguments.
            isSameYear(date)
        },
        "isSignedIn" to environment.isSignedIn,
        "isToday" to FixedSizeFuncWithNil(1u) { args: List<Any?> ->
            val date: Date = args[0] as? Date ?: throw RunError.ParameterConversionFailure(0, args[0], Date::class.toString())

            // A non-Date argument, such as a formatted date string, is rejected with index 0
            // rather than parsed.
            isToday(date)
        },

        "length" to lengthFunc,
        "lowercase" to wrapStringStringFunc1 { it.lowercase(environment.locale) },

        "max" to wrapDoubleDoubleDoubleFunc2(::max),
        "min" to wrapDoubleDoubleDoubleFunc2(::min),

        "not" to FixedSizeFuncWithNil(1u) { args: List<Any?> ->
            val b: Boolean = args[0] as? Boolean ?: throw RunError.ParameterConversionFailure(0, args[0], Boolean::class.toString())

            // Only a real Boolean is accepted: not(1) or not("true") throws
            // ParameterConversionFailure instead of treating the value as truthy.
            !b
        },

        "round" to roundFunc,

        "textAlignment" to textAlignmentFunc,
        "uppercase" to wrapStringStringFunc1 { it.uppercase(environment.locale) },
        "url" to FixedSizeFuncWithNil(1u) { args: List<Any?> ->
            args[0] as? String ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
        },

        "zeroPad" to zeroPadFunc
    )
}
