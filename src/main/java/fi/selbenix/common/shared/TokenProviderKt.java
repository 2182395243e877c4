/*
 * Declares an empty final class with no fields or methods.
 */
package fi.selbenix.common.shared;

public final class TokenProviderKt {
}
