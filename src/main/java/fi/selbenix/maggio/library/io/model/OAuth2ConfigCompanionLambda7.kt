package fi.selbenix.maggio.library.io.model

import fi.selbenix.common.Log
import io.sentry.IScope
import io.sentry.ITransaction
import io.sentry.ScopeCallback
import java.io.Serializable
import java.util.concurrent.atomic.AtomicReference

// Shared by two lambdas: as a log message the captured value is a String,
// as a scope callback it is the reference that receives the current transaction.
class OAuth2ConfigCompanionLambda7(val value: Serializable) : Log.LogMessage, ScopeCallback {

    override fun message(): String {
        return OAuth2Config.Companion.logMessage(value as String)
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(scope: IScope) {
        val ref = value as AtomicReference<ITransaction?>
        ref.set(scope.transaction)
    }

}
