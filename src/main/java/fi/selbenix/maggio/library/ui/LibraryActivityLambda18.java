/*
 * Function1 adapter that casts its argument to String and forwards it to a LibraryActivity static
 * method.
 */
package fi.selbenix.maggio.library.ui;

import kotlin.jvm.functions.Function1;

public final class LibraryActivityLambda18 implements Function1 {
    @Override
    public final Object invoke(Object obj) {
        return LibraryActivity.$r8$lambda$dsKNN5hstHYgKVaQX7q_i8V2fSo((String) obj);
    }
}
