/*
 * Contract for work that can be canceled and asked whether it was.
 */
package fi.selbenix.common.interfaces;

public interface Cancelable {
    void cancel();

    boolean isCanceled();
}
