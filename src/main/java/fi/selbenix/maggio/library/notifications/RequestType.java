/*
 * Defines the REGISTER and DEREGISTER kinds and one read-only list of them, built when the class
 * loads and returned by every getEntries call.
 */
package fi.selbenix.maggio.library.notifications;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import org.jetbrains.annotations.NotNull;

public enum RequestType {
    REGISTER,
    DEREGISTER;

    @NotNull
    private static final EnumEntries<RequestType> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<RequestType> getEntries() {
        return entries;
    }
}
