/*
 * Callbacks reporting that a container appeared or disappeared.
 */
package fi.selbenix.maggio.library.ui;

public interface ContainerVisibilityListener {

    void onContainerAppeared();

    void onContainerDisappeared();

}
