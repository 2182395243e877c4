/*
 * Function1 adapter whose invoke picks a call by classId. With 0, target is cast to
 * LibraryActivity and the argument to String. Any other value casts them to News3000Fragment and
 * Optional instead.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.Optional;
import fi.selbenix.maggio.library.news.News3000Fragment;

import kotlin.jvm.functions.Function1;

public final class LibraryActivityLambda17 implements Function1 {
    public final int classId;
    public final Object target;

    public LibraryActivityLambda17(int i, Object obj) {
        this.classId = i;
        this.target = obj;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.classId) {
            case 0:
                return LibraryActivity.$r8$lambda$czOlX9GIdWlH4kM_lePnW1Q_guo((LibraryActivity) this.target, (String) obj);
            // Every classId other than 0 lands here, so a mismatched target or argument throws
            // ClassCastException.
            default:
                return News3000Fragment.$r8$lambda$fzUz1HrqAtZ5txgI9QVY5xOgmtw((News3000Fragment) this.target, (Optional) obj);
        }
    }
}
