/*
 * Stateless function that forwards a Unit argument to StandaloneApp's notification events handler
 * and returns its result.
 */
package fi.selbenix.maggio.library

public final class `StandaloneApp$$ExternalSyntheticLambda20` : Function1<Any?, Any?> {
    public final override fun invoke(p0: Any?): Any? {
        return StandaloneApp.`notificationEvents$lambda$20`(p0 as Unit);
    }
}
