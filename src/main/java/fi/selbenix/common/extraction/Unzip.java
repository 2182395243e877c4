/*
 * Adapts zip archives to the Extractor abstraction through the JDK's streaming ZipInputStream.
 * getCompressedStream wraps the raw input, and getNextEntry walks the entries in archive order and
 * wraps each one. read returns bytes of the current entry only and yields -1 at its end, so
 * entries are consumed front to back with no random access.
 */
package fi.selbenix.common.extraction;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Unzip extends Extractor {
    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UnzipCompressedInputStream(inputStream);
    }

    public class UnzipCompressedInputStream extends CompressedInputStream {
        private ZipInputStream mZipInputStream;

        public UnzipCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            // Buffering batches the small reads the zip decoder makes on the raw stream, and
            // closing mZipInputStream closes this whole chain down to the original input.
            mZipInputStream = new ZipInputStream(new BufferedInputStream(inputStream));
        }

        @Override
        public void close() throws IOException {
            mZipInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            ZipEntry zipEntry = mZipInputStream.getNextEntry();
            // A null from the JDK marks the end of the archive and is returned unwrapped.
            return (zipEntry == null) ? null : new UnzipCompressedEntry(zipEntry);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            return mZipInputStream.read(buffer, byteOffset, byteCount);
        }
    }

    public class UnzipCompressedEntry extends CompressedEntry {
        private ZipEntry mZipEntry;

        private UnzipCompressedEntry(ZipEntry zipEntry) {
            mZipEntry = zipEntry;
        }

        @Override
        public String getRelativePath() {
            return mZipEntry.getName();
        }

        @Override
        public long getSize() {
            // When reading as a stream, this can be -1 if the local header defers the size to a
            // data descriptor that follows the entry's data.
            return mZipEntry.getSize();
        }

        @Override
        public boolean isDirectory() {
            // The JDK counts an entry as a directory when its name ends in '/'.
            return mZipEntry.isDirectory();
        }
    }
}
