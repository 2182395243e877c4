/*
 * Contract for an ad view wrapper: visibility callbacks, preload and load with completion
 * callbacks, its view, and disposal.
 */
package fi.selbenix.common;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface AdViewContainer {
    void didAppear();
    void didDisappear();

    void preload(Function0<Unit> completionBlock);
    void load(Function0<Unit> completionBlock);
    View getView();
    void dispose();
}
