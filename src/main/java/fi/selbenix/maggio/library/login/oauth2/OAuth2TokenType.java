/*
 * Models three OAuth2 token kinds, access, id and refresh, as singleton classes under one
 * interface. Each class has a private constructor and a shared INSTANCE, so callers compare or
 * check the type instead of building values. Any two objects of the same class are equal. hashCode
 * returns a fixed constant for each class, which keeps it consistent with equals, and toString
 * returns the bare kind name.
 */
package fi.selbenix.maggio.library.login.oauth2;

public interface OAuth2TokenType {

    final class Access implements OAuth2TokenType {
        public static final int $stable = 0;

        public static final Access INSTANCE = new Access();

        private Access() {
        }

        /**
         * The type check alone decides equality, because the class holds no state.
         */
        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Access)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 906217452;
        }

        @Override
        public String toString() {
            return "Access";
        }
    }

    final class Id implements OAuth2TokenType {
        public static final int $stable = 0;

        public static final Id INSTANCE = new Id();

        private Id() {
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Id)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 513450915;
        }

        @Override
        public String toString() {
            return "Id";
        }
    }

    final class Refresh implements OAuth2TokenType {
        public static final int $stable = 0;

        public static final Refresh INSTANCE = new Refresh();

        private Refresh() {
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Refresh)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return 291033427;
        }

        @Override
        public String toString() {
            return "Refresh";
        }
    }
}
