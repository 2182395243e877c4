/*
 * Callbacks a puzzle view raises for going back, switching orientation, tapping a box and changing
 * a character, with each box named by its page element identifier.
 */
package fi.selbenix.maggio.reader.crosswords;

public interface PuzzleViewListener {
    void goBack();
    void switchOrientation();
    void boxTapped(String pageElementIdentifier);
    void charChanged(String pageElementIdentifier, String result);
}
