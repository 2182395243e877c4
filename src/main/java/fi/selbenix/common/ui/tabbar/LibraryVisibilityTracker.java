/*
 * Keeps one process-wide visibility flag. Callers set it through the singleton INSTANCE and read
 * it through a static getter, and both reach the same static field.
 */
package fi.selbenix.common.ui.tabbar;

public final class LibraryVisibilityTracker {

    public static final LibraryVisibilityTracker INSTANCE = new LibraryVisibilityTracker();

    private LibraryVisibilityTracker() {}

    /**
     * The flag is static, so every caller sees one shared value, and it reads false until
     * something sets it.
     */
    private static boolean isLibraryVisible = false;

    /**
     * This is an instance method, yet it writes the static field. A write through INSTANCE
     * therefore shows up in the static getter.
     */
    public final void setLibraryVisible(boolean visible) {
        LibraryVisibilityTracker.isLibraryVisible = visible;
    }

    public static boolean isLibraryVisible() {
        return isLibraryVisible;
    }
}
