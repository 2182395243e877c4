/*
 * Contract for running a Kotlin no-argument callback after a delay given in milliseconds.
 */
package fi.selbenix.maggio.library.paywall;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.jetbrains.annotations.NotNull;

public interface ScheduledRunner {
    void schedule(long delayMilliseconds, @NotNull Function0<Unit> runnable);
}
