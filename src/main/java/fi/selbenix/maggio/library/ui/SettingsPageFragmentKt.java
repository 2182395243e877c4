/*
 * Declares two private int codes, 0 for internal and 1 for external data storage.
 */
package fi.selbenix.maggio.library.ui;

public final class SettingsPageFragmentKt {
    private static final int DATA_STORAGE_EXTERNAL = 1;
    private static final int DATA_STORAGE_INTERNAL = 0;
}
