/*
 * legacyAccessInformation builds a new Single on each call. That Single emits one fixed constant
 * string and succeeds at once for every subscriber.
 */
package fi.selbenix.maggio.library.paywall;

import io.reactivex.Single;
import org.jetbrains.annotations.NotNull;

public final class PurchaseFlowViewPresenterKt {

    @NotNull
    public static final Single<String> legacyAccessInformation() {
        Single<String> just = Single.just("");
        return just;
    }
}
