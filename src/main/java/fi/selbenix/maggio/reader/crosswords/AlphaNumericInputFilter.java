/*
 * Limits text typed into an Android field to letters and digits, and returns the kept characters
 * for the framework to insert in place of the typed text.
 */
package fi.selbenix.maggio.reader.crosswords;

import android.text.InputFilter;
import android.text.Spanned;

public final class AlphaNumericInputFilter implements InputFilter {
    public static final int $stable = 0;

    @Override
    public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
                               Spanned dest, int destStart, int destEnd) {

        // A null source gives an empty replacement, so nothing is inserted.
        if (source == null) {
            return "";
        }

        // Only keep characters that are letters or numbers
        final StringBuilder sb = new StringBuilder();
        // Checks each character of source in turn; for input "a-1" the result is "a1".
        for (int i = 0; i < source.length(); i++) {
            char c = source.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }

        // The result is never null, so the framework always inserts it, even when no character was
        // dropped.
        return sb;
    }
}
