/*
 * Stateless function that passes its argument, cast to a mutable map, to the matching
 * StandaloneApp handler.
 */
package fi.selbenix.maggio.library

public final class `StandaloneApp$$ExternalSyntheticLambda19` : Function1<Any?, Any?> {
    /**
     * The key and value types are not checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    public final override fun invoke(p0: Any?): Any? {
        return StandaloneApp.`configureGoogleCacheEndpointInit$lambda$17`(p0 as MutableMap<Any, Any>);
    }
}
