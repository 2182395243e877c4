/*
 * Supplies a log message by delegating to OAuth2Config's companion logMessage.
 */
package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log

class OAuth2ConfigCompanionLambda5 : Log.LogMessage {

    override fun message(): String {
        return OAuth2Config.Companion.logMessage()
    }

}
