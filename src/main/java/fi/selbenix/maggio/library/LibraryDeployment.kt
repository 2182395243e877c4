package fi.selbenix.maggio.library

import fi.selbenix.common.AlphaBuildSettings
import fi.selbenix.common.Assertions
import fi.selbenix.maggio.library.standalone.BuildConfig

/**
 * How this build of the app is deployed: debug and alpha builds fail on assertions, release builds only report them.
 */
object LibraryDeployment {
    fun setAssertDebugMode() {
        Assertions.setDebugBuild(BuildConfig.DEBUG || AlphaBuildSettings.INSTANCE.isAlphaBuild)
    }
}
