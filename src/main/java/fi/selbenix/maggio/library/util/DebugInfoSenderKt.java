/*
 * Holds one private constant with a support e-mail address.
 */
package fi.selbenix.maggio.library.util;

public final class DebugInfoSenderKt {
    private static final String SUPPORT_EMAIL = "support@maker.example";
}
