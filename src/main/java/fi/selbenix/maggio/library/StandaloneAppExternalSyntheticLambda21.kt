/*
 * Log message whose text comes from a StandaloneApp helper, which is called again on each
 * message() call.
 */
package fi.selbenix.maggio.library

import fi.selbenix.common.Log

public final class `StandaloneApp$$ExternalSyntheticLambda21` : Log.LogMessage {
    public final override fun message(): String {
        return StandaloneApp.`configureProvideComponent$lambda$30`();
    }
}
