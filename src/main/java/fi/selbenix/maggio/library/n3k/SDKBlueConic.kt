/*
 * Lets evaluated N3K code look up one function, setProfileValueOnTap, which requires exactly two
 * string arguments and returns a deferred TapAction that writes that BlueConic profile value.
 * Instances come only from create, which gives null when the dependency flag is off, so callers
 * must handle a missing namespace.
 */
package fi.selbenix.maggio.library.n3k

import android.app.Activity
import fi.selbenix.blueconicanalytics.BlueConicProfile
import fi.selbenix.maggio.library.Dependencies

/**
 * This namespace gives N3K a way to run BlueConic tracking.
 */
class SDKBlueConic(
    private val blueConicProfile: BlueConicProfile,
) : EvaluationNamespace {
    companion object {
        private fun isAvailable(): Boolean = Dependencies.INSTANCE.hasBlueConicAnalytics

        /**
         * Checks availability first, so BlueConicProfile.create is never reached when the
         * dependency is absent.
         */
        fun create(activity: Activity): SDKBlueConic? {
            if (!isAvailable()) {
                return null
            }

            val blueConicProfile = BlueConicProfile.create(activity)

            return SDKBlueConic(blueConicProfile)
        }
    }

    override operator fun get(name: String): Any? {
        if (name == "setProfileValueOnTap") {
            return object : AnyFunc {
                override fun run(args: List<Any?>): Any {
                    if (args.size != 2) {
                        throw RunError.BadNumberOfArguments(2, args.size)
                    }
                    val key = args[0] as? String
                        ?: throw RunError.ParameterConversionFailure(0, args[0], String::class.toString())
                    val value = args[1] as? String
                        ?: throw RunError.ParameterConversionFailure(1, args[1], String::class.toString())
                    return setProfileValueLazy(key, value)
                }
            }
        }
        return null
    }

    private fun setProfileValueLazy(
        key: String,
        value: String,
    ): TapAction {
        // Nothing is written yet; setProfileValue runs only when the returned action is invoked.
        return TapAction { blueConicProfile.setProfileValue(key, value) }
    }
}
