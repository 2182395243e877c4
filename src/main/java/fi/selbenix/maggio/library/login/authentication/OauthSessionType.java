/*
 * Tells whether an OAuth session was started for login or for registration, and exposes the
 * constants as a Kotlin entries list.
 */
package fi.selbenix.maggio.library.login.authentication;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum OauthSessionType {
    LOGIN,
    REGISTRATION;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries<OauthSessionType> getEntries() {
        return $ENTRIES;
    }
}
