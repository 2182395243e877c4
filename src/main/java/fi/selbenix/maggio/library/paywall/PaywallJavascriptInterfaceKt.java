/*
 * Holds one public compile-time string, which is copied into each Java class that reads it.
 */
package fi.selbenix.maggio.library.paywall;

import org.jetbrains.annotations.NotNull;

public final class PaywallJavascriptInterfaceKt {

    @NotNull
    public static final String PAYWALL_JS_INTERFACE_NAME = "RichieAndroidPaywallJSI";
}
