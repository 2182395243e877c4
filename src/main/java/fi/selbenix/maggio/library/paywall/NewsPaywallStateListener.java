/*
 * One-method callback that receives the non-null paywall whose state changed.
 */
package fi.selbenix.maggio.library.paywall;

import org.jetbrains.annotations.NotNull;

public interface NewsPaywallStateListener {
    void newsPaywallDidChangeState(@NotNull NewsPaywall paywall);
}
