/*
 * Wraps one boolean in an object so several holders can share it and change it through the same
 * reference.
 */
package fi.selbenix.common;

public class MutableBoolean {
    private boolean mValue;

    public MutableBoolean(boolean value) {
        mValue = value;
    }

    public boolean getValue() {
        return mValue;
    }

    public void setValue(boolean value) {
        mValue = value;
    }
}
