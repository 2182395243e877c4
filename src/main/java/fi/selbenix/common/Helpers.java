/*
 * Static helpers for clamping, epoch seconds, SHA-256 hex digests, display-metric conversions,
 * Commons IO file copying and deletion, folder sizing, gzip compression, loading strings, bytes
 * and JSON, atomic byte saving and Java object serialization. Most methods catch exceptions, log
 * them through Log and return false or null instead of throwing, so callers must check results.
 * The class keeps no state. Some methods are built on others: deleteDirectoryInBackground retries
 * deleteDirectory, both JSON loaders read through loadStringFromDisk, and saveStringToDisk goes
 * through saveBytesToDisk.
 */
package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AtomicFile;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Helpers {

    /**
     * Max with min is applied last, so min wins when the bounds are inverted: clamp(5, 10, 0)
     * gives max(10, min(0, 5)) = 10, while clamp(15, 0, 10) gives 10.
     */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static long getDateAsSeconds() {
        return getDateAsSeconds(new Date());
    }

    /**
     * Converts a date into unix seconds.
     *
     * @param date the date to convert
     * @return epoch, in seconds
     */
    public static long getDateAsSeconds(Date date) {
        // Integer division truncates toward zero, so 1999 ms gives 1, and a pre-epoch -1500 ms
        // gives -1.
        return date.getTime() / 1000L;
    }

    public static byte[] sha256Hash(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(data);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so the checked exception is only rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    public static String sha256Hash(String str) {
        try {
            // The digest is 32 bytes, so the result is 64 lowercase hex characters.
            return bytesToHexString(sha256Hash(str.getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static String bytesToHexString(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Formatter treats a negative byte as unsigned, so -1 is written as "ff" and 10 as
            // "0a", always two characters per byte.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    /**
     * Converts from density-independent pixels to pixels.
     */
    public static float convertDpToPixels(Context context, float dp) {
        // For DIP units applyDimension multiplies by metrics.density: 16 dp at density 2.0 gives
        // 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Converts from pixels to density-independent pixels.
     */
    public static float convertPixelsToDp(Context context, float px) {
        // The inverse of convertDpToPixels: 48 px at density 3.0 gives 16 dp.
        return px / context.getResources().getDisplayMetrics().density;
    }

    public static boolean copyDirectory(File sourceLocation, File targetLocation) {
        try {
            Log.verbose("Copying directory " + sourceLocation.getPath() + " to " + targetLocation.getPath());
            // Any exception, including a missing source, is logged at error level and reported as
            // false rather than thrown.
            FileUtils.copyDirectory(sourceLocation, targetLocation);
            return true;
        } catch (Exception e) {
            Log.error(e.toString());
            return false;
        }
    }

    public static boolean copyFile(File sourceLocation, File targetLocation) {
        try {
            Log.verbose("Copying " + sourceLocation.getPath() + " to " + targetLocation.getPath());
            FileUtils.copyFile(sourceLocation, targetLocation);
            return true;
        } catch (Exception e) {
            // Unlike copyDirectory, failures here are logged only at debug level.
            Log.debug(e.toString());
            return false;
        }
    }

    public static boolean deleteDirectory(File path) {
        try {
            Log.verbose("Deleting directory " + path.getPath());
            FileUtils.deleteDirectory(path);
            return true;
        } catch (Exception e) {
            Log.debug(e.toString());
            return false;
        }
    }

    /**
     * Moves the directory out of the way so that path is free at once, then deletes the moved copy
     * on executor. If the move fails, deletion runs synchronously on the calling thread instead.
     * Either way, deletion is tried at most three times, and an exception from creating the temp
     * name stops the whole call with nothing removed.
     */
    public static final void deleteDirectoryInBackground(final File path, File tempDir, final Executor executor) {
        try {
            // createTempFile reserves a unique name inside tempDir by creating an empty file
            // there.
            final File uniquedTempDest = File.createTempFile("directory", "", tempDir);
            // Removes the placeholder file so that renameTo can move the directory onto the freed
            // unique name.
            uniquedTempDest.delete();
            boolean moveSucceeded = path.renameTo(uniquedTempDest);
            if (moveSucceeded) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Stops at the first success. Each failed attempt is logged, and after
                        // three failures the moved directory is left in tempDir.
                        for (int i = 0; i < 3; i++) {
                            boolean success = deleteDirectory(uniquedTempDest);
                            if (success) {
                                break;
                            } else {
                                Log.error("Failed deleting directory '" + uniquedTempDest + "'.");
                            }
                        }
                    }
                });
            } else {
                Log.error("Moving directory to temp location failed. Directory '" + path.getAbsolutePath() + "', temp location '" + uniquedTempDest.getAbsolutePath() + "'.");
                for (int i = 0; i < 3; i++) {
                    boolean success = deleteDirectory(path);
                    if (success) {
                        break;
                    } else {
                        Log.error("Failed deleting directory '" + path.getAbsolutePath() + "'.");
                    }
                }
            }
        } catch (Exception e) {
            Log.error("Deleting directory failed.", e);
        }
    }

    /**
     * Deserializes from a byte array created using <code>serialize(Object object)</code></p>
     *
     * @param data the serialized object data.
     * @return the deserialized object or <code>null</code> if deserialization fails.
     */
    public static Object deserialize(byte[] data) {
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(data);
            // Reads data written by serialize. A malformed stream or an unknown class makes
            // readObject throw, which is logged and turned into null.
            ObjectInputStream objectInputStream = new ObjectInputStream(inputStream);
            return objectInputStream.readObject();
        } catch (Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }

    public static float getDeviceDpi(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Averages the physical horizontal and vertical dpi, which can differ on some screens.
        return (metrics.xdpi + metrics.ydpi) / 2;
    }

    public static float getDisplayDensityScale(Context context) {
        // Converting 1 dp yields the density factor itself, for example 2.0 on a 320 dpi-class
        // screen.
        return convertDpToPixels(context, 1);
    }

    public static float getDisplayDpiScale(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float avgDpi = (metrics.xdpi + metrics.ydpi) / 2;
        // 160 dpi is the Android baseline for one density-independent pixel, so an average of 320
        // dpi gives 2.0.
        return avgDpi / 160.0f;
    }

    public static int getDisplayDpiScaleCeiled(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float avgDpi = (metrics.xdpi + metrics.ydpi) / 2;
        // Rounds up and never goes below 1: an average of 240 dpi gives ceil(1.5) = 2, and 100 dpi
        // gives ceil(0.625) = 1.
        return Math.max((int) Math.ceil(avgDpi / 160.0f), 1);
    }

    public static IntSize getDisplayResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new IntSize(metrics.widthPixels, metrics.heightPixels);
    }

    public static IntSize getDisplayResolutionDP(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Each edge is rounded separately: 1080 px at density 2.625 gives 411.43, which rounds to
        // 411 dp.
        return new IntSize(Math.round(metrics.widthPixels / metrics.density), Math.round(metrics.heightPixels / metrics.density));
    }

    public static long getFolderSize(File folder) {
        File[] files = folder.listFiles();
        // listFiles returns null for a non-directory or an I/O error, so passing a plain file
        // yields 0.
        if (files == null) return 0;

        long size = 0;
        for (File file : files) {
            if (file == null) continue;
            // Any entry that is not a regular file is recursed into. An entry that cannot be
            // listed contributes 0.
            size += file.isFile() ? file.length() : getFolderSize(file);
        }
        return size;
    }

    @Nullable
    public static byte[] getGzippedBytes(byte[] data) {
        GZIPOutputStream stream = null;

        try {
            // Write the gzipped data to the byte output stream
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            stream = new GZIPOutputStream(byteOutput);
            stream.write(data);
            stream.flush();
            // The gzip trailer holding the CRC and length is written only on close, not on flush,
            // so close must come before toByteArray. The second close in finally only matters if
            // write threw.
            stream.close();

            // Return the gzipped data
            return byteOutput.toByteArray();
        } catch (Exception exception) {
            Log.error(exception);
            return null;
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception exception) {
                Log.error(exception);
            }
        }
    }

    public static IntSize getSquaredMaxDisplayResolutionDP(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int maxEdge = Math.max(metrics.widthPixels, metrics.heightPixels);
        // Takes the longer pixel edge, converts it to dp and rounds, so a 1080x2400 screen at
        // density 3 gives 800x800.
        maxEdge = Math.round(maxEdge / metrics.density);
        return new IntSize(maxEdge, maxEdge);
    }

    public static boolean isIntentAvailable(final Context context, final Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // No PackageManager is treated as no handler being available.
        if (packageManager == null) return false;

        // MATCH_DEFAULT_ONLY limits results to activities carrying CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can resolve.
        final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Loads data from disk.
     *
     * @param path path to the file containing the data to be loaded.
     * @return bytes loaded or <code>null</code> if the load fails.
     */
    public static byte[] loadBytesFromDisk(final File path) {
        try {
            Log.verbose("Loading " + path.getPath());

            InputStream inputStream = null;
            try {
                inputStream = FileUtils.openInputStream(path);
                // The file length read here is passed as the expected size. Read errors propagate
                // to the outer catch, which returns null.
                return IOUtils.toByteArray(inputStream, path.length());
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        } catch (Exception e) {
            Log.debug(e);
            return null;
        }
    }

    @Nullable
    public static JSONArray loadJsonArray(final File file) {
        // A missing file and an unreadable file log at info level, while malformed JSON logs at
        // warn level. All three cases return null.
        if (!file.exists()) {
            Log.info("File does not exist: " + file);
            return null;
        }

        String content = loadStringFromDisk(file);
        if (content == null) {
            Log.info("Could not load file: " + file);
            return null;
        }

        try {
            return new JSONArray(content);
        } catch (JSONException ex) {
            Log.warn("Could not parse JSON from file: " + file);
            Log.warn(ex);
            return null;
        }
    }

    @Nullable
    public static JSONObject loadJsonObject(final File file) {
        if (!file.exists()) {
            Log.info("File does not exist: " + file);
            return null;
        }

        String content = loadStringFromDisk(file);
        if (content == null) {
            Log.info("Could not load file: " + file);
            return null;
        }

        try {
            return new JSONObject(content);
        } catch (JSONException ex) {
            Log.warn("Could not parse JSON from file: " + file);
            Log.warn(ex);
            return null;
        }
    }

    public static String loadRawStringResource(Context context, int identifier) {
        InputStream stream = context.getResources().openRawResource(identifier);
        // Decodes with the platform default charset and re-terminates every line with "\n", so
        // CRLF endings become LF, a non-empty result always ends with a newline and an empty
        // resource gives an empty string.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
        } catch (Exception e) {
            Log.error(e);
            return null;
        }
        return builder.toString();
    }

    public static String loadStringFromDisk(File path) {
        try {
            Log.verbose("Loading " + path.getPath());
            // This overload without a charset decodes the file with the platform default encoding.
            return FileUtils.readFileToString(path);
        } catch (Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }

    public static boolean saveBytesToDisk(File path, byte[] data) {
        // AtomicFile writes to a separate file and replaces the target only in finishWrite, so a
        // failed save leaves the previous contents intact.
        AtomicFile atomicFile = new AtomicFile(path);
        FileOutputStream stream = null;

        try {
            Log.verbose("Saving to " + path.getPath());

            // Write the bytes to a stream
            stream = atomicFile.startWrite();
            stream.write(data);

            // Flush the content
            atomicFile.finishWrite(stream);
            return true;
        } catch (Exception exception) {
            Log.error(exception);
            try {
                // This call is guarded separately because stream is still null if startWrite
                // itself threw.
                atomicFile.failWrite(stream);
            } catch (Exception anotherException) {
                Log.error(anotherException);
            }
            return false;
        }
    }

    public static boolean saveStringToDisk(File path, String str) {
        // getBytes() encodes with the platform default charset, unlike sha256Hash, which always
        // uses UTF-8.
        return saveBytesToDisk(path, str.getBytes());
    }

    /**
     * Serializes a <code>Serializable</code> object.
     *
     * @param object the object to be serialized.
     * @return the serialized object byte data or <code>null</code> if not serialization fails.
     */
    public static byte[] serialize(Object object) {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(outputStream);
            // An object graph containing anything that is not Serializable throws here, and that
            // failure is logged and returned as null.
            objectOutputStream.writeObject(object);
            return outputStream.toByteArray();
        } catch (Exception e) {
            Log.debug(e.toString());
            return null;
        }
    }
}
