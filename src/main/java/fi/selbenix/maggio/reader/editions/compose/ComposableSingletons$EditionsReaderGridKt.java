/*
 * Holds one shared composable lambda that wraps the empty grid body. It is created once when the
 * class loads, with a fixed key, and is read through getLambda_1$maggio_release.
 */
package fi.selbenix.maggio.reader.editions.compose;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$EditionsReaderGridKt {
    public static final ComposableSingletons$EditionsReaderGridKt INSTANCE = new ComposableSingletons$EditionsReaderGridKt();

    public static Function2 lambda_1 = new ComposableLambdaImpl(1988316924, false, ComposableSingletons$EditionsReaderGridKt$1.INSTANCE);

    public final Function2 getLambda_1$maggio_release() {
        return lambda_1;
    }
}
