/*
 * Holds one main-thread coroutine scope, made by MainScope when the class loads and reachable both
 * as the static field and through INSTANCE.getMain().
 */
package fi.selbenix.common;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class Scopes {
    public static final Scopes INSTANCE = new Scopes();
    public static final CoroutineScope main = CoroutineScopeKt.MainScope();

    private Scopes() {
    }

    public final CoroutineScope getMain() {
        return main;
    }
}
