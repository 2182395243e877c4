/*
 * Lists two request body formats, JSON and FORM, each mapped to its MIME type string by
 * getTypeName.
 */
package fi.selbenix.common.urldownload;

import kotlin.NoWhenBranchMatchedException;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ContentType {
        JSON,
        FORM;

        /**
         * Built once from values(), so the entries follow declaration order: JSON, then FORM.
         */
        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }

        /**
         * Switches on the constant, for example FORM gives "application/x-www-form-urlencoded".
         */
        public final String getTypeName() {
            String typeName;
            switch (this) {
                case JSON:
                    typeName = "application/json";
                    break;
                case FORM:
                    typeName = "application/x-www-form-urlencoded";
                    break;
                default:
                    // Only reached by a constant without a case above, since JSON and FORM both
                    // break before it.
                    throw new NoWhenBranchMatchedException();
            }
            return typeName;
        }
    }
