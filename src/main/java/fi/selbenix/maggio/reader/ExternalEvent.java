/*
 * Marks events raised from outside the reader. CloseEdition is a stateless singleton variant.
 */
package fi.selbenix.maggio.reader;

public interface ExternalEvent {
    final class CloseEdition implements ExternalEvent {
        public static final int $stable = 0;
        public static final CloseEdition INSTANCE = new CloseEdition();

        private CloseEdition() {}

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            // Any two CloseEdition objects compare equal. With a private constructor, INSTANCE is
            // normally the only one.
            if (!(o instanceof CloseEdition)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // A constant hash, matching the rule that all instances are equal.
            return 2006546087;
        }

        @Override
        public String toString() {
            return "CloseEdition";
        }
    }
}
