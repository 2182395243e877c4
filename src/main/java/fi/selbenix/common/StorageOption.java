/*
 * The choice between internal storage and a removable SD card, with integer codes 0 and 1 for the
 * two options. EXTERNAL is offered only when sdCardFilesDir finds an app files directory that is
 * removable and not emulated.
 */
package fi.selbenix.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public enum StorageOption {
    INTERNAL,
    EXTERNAL;

    private static final int INT_INTERNAL = 0;
    private static final int INT_EXTERNAL = 1;

    public static StorageOption[] availableStorageOptions(Context context) {
        File sdCardFilesDir = sdCardFilesDir(context);
        if (sdCardFilesDir == null) {
            return new StorageOption[]{INTERNAL};
        } else {
            return new StorageOption[]{INTERNAL, EXTERNAL};
        }
    }

    /**
     * The inverse of integerValue; any code other than 0 or 1 throws.
     */
    public static StorageOption enumValue(int intValue) {
        switch (intValue) {
            case INT_INTERNAL:
                return INTERNAL;
            case INT_EXTERNAL:
                return EXTERNAL;
            default:
                throw new IllegalArgumentException("Unknown value");
        }
    }

    public static File sdCardFilesDir(Context context) {
        // getExternalFilesDirs can return null entries for storage that is not available right
        // now; those entries are skipped.
        for (File externalFile : context.getExternalFilesDirs(null)) {
            if (externalFile == null) {
                continue;
            }

            boolean removable = false;
            try {
                removable = Environment.isExternalStorageRemovable(externalFile);
            } catch (Exception e) {
                Log.warn(e);
            }
            boolean emulated = false;
            try {
                emulated = Environment.isExternalStorageEmulated(externalFile);
            } catch (Exception e) {
                Log.warn(e);
            }

            // Returns the first directory in array order that passes both checks; returns null if
            // none does.
            if (removable && !emulated) {
                return externalFile;
            }
        }

        return null;
    }

    /**
     * These codes must stay in step with enumValue so that a code turns back into the same option.
     */
    public int integerValue() {
        switch (this) {
            case INTERNAL:
                return INT_INTERNAL;
            case EXTERNAL:
                return INT_EXTERNAL;
            default:
                throw new IllegalStateException("Unknown value");
        }
    }
}
