/*
 * Enum singleton holding one mutable process-wide flag, which is false until setAlphaBuild(true)
 * is called.
 */
package fi.selbenix.common;

public enum AlphaBuildSettings {
    INSTANCE;

    private boolean mIsAlphaBuild;

    public boolean isAlphaBuild() {
        return mIsAlphaBuild;
    }

    public void setAlphaBuild(boolean isAlphaBuild) {
        mIsAlphaBuild = isAlphaBuild;
    }
}
