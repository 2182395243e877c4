package fi.selbenix.common;

/**
 * A value holder that a method can write its result into (an "out" parameter), or a lambda can update.
 */
public class Mutable<T> {
    private T mValue;

    public Mutable() {
    }

    public Mutable(T value) {
        mValue = value;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        mValue = value;
    }
}
