/*
 * Screen orientation with a fixed integer code: PORTRAIT 1, LANDSCAPE 2, INVALID 0. fromInt maps
 * any other integer to INVALID, so a round trip can change the number; for example, 7 comes back
 * as 0.
 */
package fi.selbenix.common;

public enum Orientation {
    INVALID,
    PORTRAIT,
    LANDSCAPE;

    public static Orientation fromInt(int i) {
        if (i == 1) {
            return PORTRAIT;
        }
        if (i == 2) {
            return LANDSCAPE;
        }
        return INVALID;
    }

    /**
     * Throws for INVALID instead of returning a value.
     */
    public Orientation getOtherOrientation() {
        if (!isValid()) {
            throw new IllegalStateException("INVALID orientation doesn't have other orientation");
        }
        return (this == PORTRAIT ? LANDSCAPE : PORTRAIT);
    }

    public boolean isValid() {
        return this == PORTRAIT || this == LANDSCAPE;
    }

    public int toInt() {
        if (this == PORTRAIT) {
            return 1;
        } else if (this == LANDSCAPE) {
            return 2;
        } else {
            return 0;
        }
    }
}
