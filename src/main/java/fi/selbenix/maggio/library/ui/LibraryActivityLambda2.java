/*
 * Function0 adapter whose invoke returns LibraryActivity.$r8$lambda$ehSqMeGol_QIADmtIMCWo4djOkI().
 */
package fi.selbenix.maggio.library.ui;

import kotlin.jvm.functions.Function0;

public final class LibraryActivityLambda2 implements Function0 {

    @Override
    public final Object invoke() {
        return LibraryActivity.$r8$lambda$ehSqMeGol_QIADmtIMCWo4djOkI();
    }
}
