/*
 * Supplies an empty composable body that emits no UI. It only tells the composer to skip its group
 * when the flags and the composer allow it.
 */
package fi.selbenix.maggio.reader.editions.compose;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ComposableSingletons$EditionsReaderGridKt$1 implements Function2 {
    public static final ComposableSingletons$EditionsReaderGridKt$1 INSTANCE = new ComposableSingletons$EditionsReaderGridKt$1();

    public ComposableSingletons$EditionsReaderGridKt$1() {
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        // Unboxes the Number argument as the int flags and returns Unit, since Function2 must
        // return an Object.
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // When the low two bits of i equal 2 and the composer reports skipping, the group is
        // skipped; in every other case the method still draws nothing.
        if ((i & 3) == 2) {
            ComposerImpl composerImpl = (ComposerImpl) composer;
            if (composerImpl.getSkipping()) {
                composerImpl.skipToGroupEnd();
            }
        }
    }
}
