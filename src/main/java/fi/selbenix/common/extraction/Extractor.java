/*
 * Reads entries from an archive stream supplied by a subclass and hands each one to a
 * FileReceiver, by default a receiver that writes under a directory on disk. extract brackets the
 * work with the listener's onStart and onComplete calls. Between them, extractInternal calls
 * prepareReceiving once. For each entry it then calls either foundDirectory, or, once the listener
 * lets a file through, beginReceivingFile, one takeEphemeralFileData call per chunk of up to 8
 * KiB, and endReceivingFile. FileSystemFileReceiver writes each file to a temp file beside its
 * target and renames it into place at the end. A false result from any receiver call, or an
 * IOException, stops the whole extraction with false.
 */
package fi.selbenix.common.extraction;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

abstract public class Extractor {
    /**
     * Sets both the per-entry read buffer in extractInternal and the output buffer of each written
     * file: 8 * 1024 = 8192 bytes.
     */
    private static final int BUFFER_MAX = 1024 * 8;

    /**
     * Calls arrive in this order: prepareReceiving once, then for each entry either foundDirectory
     * or beginReceivingFile, takeEphemeralFileData repeated, endReceivingFile. Returning false
     * from any of them makes the extraction return false.
     */
    public interface FileReceiver {
        boolean beginReceivingFile(String relativePath);

        boolean endReceivingFile();

        boolean foundDirectory(String relativePath);

        boolean prepareReceiving();

        /**
         * The buffer is reused for the next chunk as soon as this returns, so the receiver must
         * consume or copy the bytes before returning.
         */
        boolean takeEphemeralFileData(byte[] buffer, int bufOffset, int length);
    }

    public static class FileSystemFileReceiver implements FileReceiver {
        final File mDestinationBaseDir;
        /**
         * These three fields describe the file currently being received. They are set in
         * beginReceivingFile and cleared by endReceivingFile or abortReceivingFile, and the
         * assertions check they are null before a new entry starts.
         */
        File mTempFile = null;
        File mDestinationFile = null;
        BufferedOutputStream mFileOutputStream = null;

        public FileSystemFileReceiver(File destinationBaseDir) {
            mDestinationBaseDir = destinationBaseDir;
        }

        private static boolean createDirectoriesIfNeeded(File dir) {
            return dir.exists() || dir.mkdirs();
        }

        // Guards against archive entries escaping the destination directory (e.g. "../")
        private boolean isInsideDestinationDir(File file) {
            try {
                String basePath = mDestinationBaseDir.getCanonicalPath();
                String filePath = file.getCanonicalPath();
                // Appending the separator keeps a sibling such as /data/outside from matching base
                // /data/out. An entry "../etc/x" resolves to /data/etc/x and is rejected.
                return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                Log.error("Couldn't resolve path: " + file, e);
                return false;
            }
        }

        @Override
        public boolean prepareReceiving() {
            // A plain file at the base path cannot hold entries, so extraction stops before any
            // entry is read.
            if (mDestinationBaseDir.exists() && mDestinationBaseDir.isFile()) {
                Log.error("Cannot extract to destination - path exists and is a file: " + mDestinationBaseDir);
                return false;
            }

            if (!mDestinationBaseDir.exists() && !mDestinationBaseDir.mkdirs()) {
                Log.error("Couldn't create destination directory at " + mDestinationBaseDir);
                return false;
            }

            Log.debug("Extracting to " + mDestinationBaseDir);
            return true;
        }

        @Override
        public boolean foundDirectory(String relativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            // Directory entries only create directories and leave the per-file fields untouched.
            File dir = new File(mDestinationBaseDir, relativePath);
            if (!isInsideDestinationDir(dir)) {
                Log.error("Entry is outside of the destination directory: " + relativePath);
                return false;
            }
            if (!dir.exists() && !dir.mkdirs()) {
                Log.error("Couldn't create destination directory for file: " + dir);
                return false;
            }
            return true;
        }

        @Override
        public boolean beginReceivingFile(String relativePath) {
            Assertions.assertTrue(mTempFile == null);
            Assertions.assertTrue(mDestinationFile == null);
            Assertions.assertTrue(mFileOutputStream == null);

            // Checked before mDestinationFile is assigned, so a rejected entry leaves all fields
            // null.
            if (!isInsideDestinationDir(new File(mDestinationBaseDir, relativePath))) {
                Log.error("Entry is outside of the destination directory: " + relativePath);
                return false;
            }
            mDestinationFile = new File(mDestinationBaseDir, relativePath);
            File destinationDirectory = mDestinationFile.getParentFile();

            if (!createDirectoriesIfNeeded(destinationDirectory)) {
                Log.error("Could not create directory: " + destinationDirectory.getAbsolutePath());
                return false;
            }

            try {
                // The temp file sits in the same directory as the destination, so the later
                // renameTo stays within one directory. A null suffix gives ".tmp", so "data.bin"
                // is written first as something like "data.bin-123.tmp".
                mTempFile = File.createTempFile(mDestinationFile.getName() + '-', null,
                        destinationDirectory);
                // The file stream is wrapped by Sentry's file instrumentation and then buffered
                // with the same 8 KiB size.
                mFileOutputStream = new BufferedOutputStream(
                        SentryFileOutputStream.Factory.create(new FileOutputStream(mTempFile), mTempFile), BUFFER_MAX);
            } catch (IOException e) {
                Log.error("Couldn't create temp file", e);
                return false;
            }
            return true;
        }

        @Override
        public boolean takeEphemeralFileData(byte[] buffer, int bufOffset, int length) {
            Assertions.assertTrue(mFileOutputStream != null);

            try {
                mFileOutputStream.write(buffer, bufOffset, length);
            } catch (IOException e) {
                Log.error("Couldn't create write data to file", e);
                return false;
            }
            return true;
        }

        @Override
        public boolean endReceivingFile() {
            Assertions.assertTrue(mFileOutputStream != null);
            Assertions.assertTrue(mDestinationFile != null);

            try {
                // Closing flushes the buffered bytes. If that fails, the partial temp file is
                // deleted and the fields are reset.
                mFileOutputStream.close();
            } catch (IOException e) {
                Log.error("Couldn't finish writing file", e);
                abortReceivingFile();
                return false;
            }
            mFileOutputStream = null;

            //mDestinationFile.delete() will return false if the file doesn't exist yet,
            //which is okay for the purposes here
            //noinspection ResultOfMethodCallIgnored
            mDestinationFile.delete();

            // The fields are cleared before the rename, so the receiver is ready for the next
            // entry whatever the rename returns.
            File fileToRename = mTempFile;
            File destinationFileName = mDestinationFile;
            mTempFile = null;
            mDestinationFile = null;

            if (fileToRename != null && !fileToRename.renameTo(destinationFileName)) {
                Log.error("failed to rename " + fileToRename + " -> " + destinationFileName + ", exiting extractInternal");
                return false;
            }
            return true;
        }

        /**
         * Called when closing fails in endReceivingFile, and from extractInternal's finally block
         * while a file is still open. It closes quietly, deletes the partial temp file and resets
         * all three fields.
         */
        private void abortReceivingFile() {
            //noinspection deprecation
            IOUtils.closeQuietly(mFileOutputStream);
            mFileOutputStream = null;
            //noinspection ResultOfMethodCallIgnored
            if (mTempFile != null) mTempFile.delete();
            mTempFile = null;
            mDestinationFile = null;
        }
    }

    public static abstract class CompressedEntry {
        public abstract String getRelativePath();

        public String getFileName() {
            String relativePath = getRelativePath();
            // For "docs/a/readme.txt" with '/' as separator, this returns "readme.txt". A path
            // with no separator is returned whole.
            final int lastPathSeparatorIndex = relativePath.lastIndexOf(File.separatorChar);
            if (lastPathSeparatorIndex == -1) {
                return relativePath;
            } else {
                return relativePath.substring(lastPathSeparatorIndex + 1);
            }
        }

        public abstract long getSize();

        public abstract boolean isDirectory();
    }

    public static abstract class CompressedInputStream implements Closeable {
        /**
         * The stream argument is not stored here, so a subclass has to keep its own reference to
         * read from it.
         */
        public CompressedInputStream(InputStream inputStream) {}

        public abstract CompressedEntry getNextEntry() throws IOException;

        public abstract int read(byte[] buffer, int byteOffset, int byteCount) throws IOException;

        @Override
        public abstract void close() throws IOException;
    }

    public static abstract class Listener {
        public void onStart() {}

        /**
         * @param size Unpacked size of file
         */
        public boolean shouldExtractFile(String relativePath, long size) {
            return true;
        }

        public void onExtractedFile(String relativePath) {}

        public void onComplete(Extractor extractor, boolean success) {}
    }

    private Extractor.Listener mListener;

    /**
     * Supplies the archive format. extractInternal calls this once per extraction and closes the
     * returned stream in its finally block.
     */
    public abstract CompressedInputStream getCompressedStream(InputStream inputStream);

    /**
     * If the archive cannot be opened, the error is logged and false is returned without any
     * listener callback.
     */
    public boolean extract(File sourceArchive, File destination) {
        InputStream inputStream;
        try {
            inputStream = new FileInputStream(sourceArchive);
        } catch (IOException e) {
            Log.error(e);
            return false;
        }
        return extract(inputStream, destination);
    }

    public boolean extract(InputStream inputStream, File destination) {
        return extract(inputStream, new FileSystemFileReceiver(destination));
    }

    /**
     * The listener receives onStart and onComplete around every extraction through this method,
     * including failed ones, and onComplete gets the same success value that is returned.
     */
    public boolean extract(InputStream inputStream, FileReceiver fileReceiver) {
        notifyListenerOnStart();
        boolean success = extractInternal(inputStream, fileReceiver);
        notifyListenerOnComplete(this, success);
        return success;
    }

    private boolean extractInternal(InputStream compressedFileStream, FileReceiver fileReceiver) {
        // When preparation fails, no compressed stream is created, so there is nothing to close.
        if (!fileReceiver.prepareReceiving()) return false;

        CompressedInputStream inputStream = getCompressedStream(compressedFileStream);
        // Tracks whether the receiver has a file open, so the finally block can discard a partly
        // written file.
        boolean receivingFile = false;
        try {
            while (true) {
                CompressedEntry entry = inputStream.getNextEntry();
                // A null entry marks the end of the archive, which is the only way this loop
                // returns true.
                if (entry == null) break;

                String relativePath = entry.getRelativePath();
                if (entry.isDirectory()) {
                    // Directory entries bypass the listener's filter and are not reported through
                    // onExtractedFile.
                    if (!fileReceiver.foundDirectory(relativePath)) return false;
                    continue;
                }

                // The listener sees the entry's uncompressed size. A skipped file never reaches
                // the receiver.
                if (!shouldExtractFileEntry(entry)) {
                    Log.debug("Skipping file '" + entry.getRelativePath() + "'.");
                    continue;
                } else {
                    Log.debug("Extracting file '" + entry.getRelativePath() + "'.");
                }

                if (!fileReceiver.beginReceivingFile(relativePath)) return false;
                receivingFile = true;

                int bytesRead;
                // A fresh buffer is allocated for each file entry and reused for all of that
                // entry's chunks.
                byte[] buffer = new byte[BUFFER_MAX];
                while (true) {
                    bytesRead = inputStream.read(buffer, 0, buffer.length);
                    if (bytesRead == -1) {
                        // We `break` out of the loop when we reach the end `-1` of file data.
                        break;
                    }

                    boolean success = fileReceiver.takeEphemeralFileData(buffer, 0, bytesRead);
                    if (!success) return false;
                }

                // Cleared before endReceivingFile because that method cleans up after itself when
                // closing fails.
                receivingFile = false;
                if (!fileReceiver.endReceivingFile()) return false;

                notifyListenerOnExtractedFile(relativePath);
            }

            Log.verbose("no more entries in stream");
            return true;
        } catch (IOException ioe) {
            Log.error("Extract failed: " + ioe.getMessage(), ioe);
            return false;
        } finally {
            // Cleanup here applies only to FileSystemFileReceiver, whose private
            // abortReceivingFile it calls. For example, a write failure in takeEphemeralFileData
            // returns false with receivingFile still true, so the temp file is closed and deleted.
            if (receivingFile && fileReceiver instanceof FileSystemFileReceiver) {
                ((FileSystemFileReceiver) fileReceiver).abortReceivingFile();
            }
            // Runs on every exit path, including the early returns inside the loop.
            IOUtils.closeQuietly(inputStream);
        }
    }

    private void notifyListenerOnStart() {
        if (mListener != null) mListener.onStart();
    }

    private boolean shouldExtractFileEntry(CompressedEntry entry) {
        // With no listener set, every file entry is extracted.
        return mListener == null || mListener.shouldExtractFile(entry.getRelativePath(), entry.getSize());
    }

    private void notifyListenerOnExtractedFile(String relativePath) {
        if (mListener != null) mListener.onExtractedFile(relativePath);
    }

    private void notifyListenerOnComplete(Extractor extractor, boolean success) {
        if (mListener != null) mListener.onComplete(extractor, success);
    }

    /**
     * The listener is read at each callback, and passing null removes it.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
}
