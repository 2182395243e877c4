/*
 * Holds two private string constants: a Base64 key text containing an embedded newline, and a
 * lookup key name.
 */
package fi.selbenix.maggio.library;

public final class DebugModeKt {
    private static final String JWT_PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETcbJ+RhP4jfCTYbjifETJ0LrozMy\nMT7DjbiuNP/2CqAPQQCVtd7DW5louXdVFwOVf8pLqNFFxFvgG0DpXusyfA==";
    private static final String KEY_JWT = "DebugMode.jwt";
}
