/*
 * Helpers that find and size on-disk image caches under the application's cache directory. The
 * cache size comes from the filesystem that holds the given directory and is kept within fixed
 * byte bounds.
 */
package fi.selbenix.common;

import android.content.Context;
import android.os.StatFs;

import fi.selbenix.common.urldownload.FileExtensionsKt;

import java.io.File;

public final class PicassoCronetDownloaderKt {
    private final static String PICASSO_CACHE = "picasso-cache-2";

    private final static int MIN_DISK_CACHE_SIZE = 5 * 1024 * 1024;
    private final static int MAX_DISK_CACHE_SIZE = 50 * 1024 * 1024;

    private final static String PICASSO_CACHE_LEGACY = "picasso-cache";

    /**
     * Resolves cacheDir under the application context's cache directory and passes it to
     * ensureDirExists before returning it.
     */
    static final File cacheDir(Context context, String cacheDir) {
        File dir = new File(context.getApplicationContext().getCacheDir(), cacheDir);
        FileExtensionsKt.ensureDirExists(dir);
        return dir;
    }

    /*
    2% of the total disk size, clamped between MIN_DISK_CACHE_SIZE and MAX_DISK_CACHE_SIZE.
     */
    final static long calculateDiskCacheSize(File dir) {
        long size = MIN_DISK_CACHE_SIZE;
        try {
            StatFs statFs = new StatFs(dir.getAbsolutePath());
            // Total block count times block size, which is the filesystem's full capacity.
            long available = statFs.getBlockCountLong() * statFs.getBlockSizeLong();
            size = available / 50;
        } catch (IllegalArgumentException ignored) {
        }
        // Example: a 64 GiB filesystem gives about 1.28 GiB, which is clamped down to 50 MiB; a
        // 100 MiB one gives 2 MiB, which is raised to 5 MiB.
        size = Math.max(Math.min(size, (long) MAX_DISK_CACHE_SIZE), (long) MIN_DISK_CACHE_SIZE);
        return size;
    }

    /**
     * Returns the older cache location and does not create it.
     */
    final static File legacyCacheDir(Context context) {
        return new File(context.getApplicationContext().getCacheDir(), PICASSO_CACHE_LEGACY);
    }


}
