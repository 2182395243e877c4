/*
 * Draws the grid button drawable as a composable Image, and skips the drawing when Compose reports
 * that nothing has changed.
 */
package fi.selbenix.maggio.reader.editions.compose;

import androidx.compose.foundation.ImageKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerImpl;
import androidx.compose.ui.res.PainterResources_androidKt;

import fi.selbenix.maggio.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

final class ComposableSingletons$EditionsReaderPagesKt$1 implements Function2 {
    public static final ComposableSingletons$EditionsReaderPagesKt$1 INSTANCE = new ComposableSingletons$EditionsReaderPagesKt$1();

    public ComposableSingletons$EditionsReaderPagesKt$1() {
    }

    @Override // kotlin.jvm.functions.Function2
    public Object invoke(Object obj, Object obj2) {
        invoke((Composer) obj, ((Number) obj2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int i) {
        // When the low two flag bits equal 2 and the composer can skip, it jumps to the group end
        // and returns before the Image call.
        if ((i & 3) == 2) {
            ComposerImpl composerImpl = (ComposerImpl) composer;
            if (composerImpl.getSkipping()) {
                composerImpl.skipToGroupEnd();
                return;
            }
        }
        // The content description is null, so accessibility services get no label for this button.
        ImageKt.Image(PainterResources_androidKt.painterResource(composer, R.drawable.grid_button), null, null, null, null, 0.0f, null, composer, 48, 124);
    }
}
