/*
 * Marker interface with no methods; implementing it only tags a type.
 */
package fi.selbenix.maggio.library.ui;

public interface SettingsButtonItem {

}
