/*
 * Function0 adapter whose invoke returns LibraryActivity.$r8$lambda$KroBt_jy_AYiF2_6791oW_4N0Ok().
 */
package fi.selbenix.maggio.library.ui;

import kotlin.jvm.functions.Function0;

public final class LibraryActivityLambda1 implements Function0 {

    @Override
    public final Object invoke() {
        return LibraryActivity.$r8$lambda$KroBt_jy_AYiF2_6791oW_4N0Ok();
    }
}
