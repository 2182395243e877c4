/*
 * Holds one shared composable lambda that wraps the grid-button image body. It is built once when
 * the class loads, with a fixed key, and handed out through getLambda_1$maggio_release.
 */
package fi.selbenix.maggio.reader.editions.compose;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import kotlin.jvm.functions.Function2;

public final class ComposableSingletons$EditionsReaderPagesKt {
    public static final ComposableSingletons$EditionsReaderPagesKt INSTANCE = new ComposableSingletons$EditionsReaderPagesKt();

    public static Function2 lambda_1 = new ComposableLambdaImpl(-1437030643, false, ComposableSingletons$EditionsReaderPagesKt$1.INSTANCE);

    public final Function2 getLambda_1$maggio_release() {
        return lambda_1;
    }
}
