/*
 * Adapts tar archives to the Extractor abstraction. getCompressedStream wraps a raw stream in a
 * tar reader, and each getNextEntry call advances to the next header and wraps it as a
 * CompressedEntry. That entry's bytes are then pulled through read until it reports its end. Reads
 * draw from the current entry only, so getNextEntry must come first.
 */
package fi.selbenix.common.extraction;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;

public class Untar extends Extractor {
    @Override
    public CompressedInputStream getCompressedStream(InputStream inputStream) {
        return new UntarCompressedInputStream(inputStream);
    }

    /**
     * This non-static inner class is tied to the Untar that created it, and the tar reader wraps
     * the same stream that is handed to the superclass.
     */
    public class UntarCompressedInputStream extends CompressedInputStream {
        private TarArchiveInputStream mTarInputStream;

        public UntarCompressedInputStream(InputStream inputStream) {
            super(inputStream);
            mTarInputStream = new TarArchiveInputStream(inputStream);
        }

        @Override
        public void close() throws IOException {
            // Closing the tar reader also closes the underlying stream passed to the constructor.
            mTarInputStream.close();
        }

        @Override
        public CompressedEntry getNextEntry() throws IOException {
            TarArchiveEntry tarEntry = mTarInputStream.getNextEntry();
            // A null header means the archive is exhausted, so null is returned as the end signal
            // instead of being wrapped.
            return (tarEntry == null) ? null : new UntarCompressedEntry(tarEntry);
        }

        @Override
        public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
            // Reads stop at the end of the current entry and return -1 there until getNextEntry
            // moves on.
            return mTarInputStream.read(buffer, byteOffset, byteCount);
        }
    }

    public class UntarCompressedEntry extends CompressedEntry {
        private TarArchiveEntry mTarEntry;

        /**
         * The constructor is private, so entries come only from the stream's getNextEntry.
         */
        private UntarCompressedEntry(TarArchiveEntry tarEntry) {
            mTarEntry = tarEntry;
        }

        @Override
        public String getRelativePath() {
            return mTarEntry.getName();
        }

        @Override
        public long getSize() {
            return mTarEntry.getSize();
        }

        @Override
        public boolean isDirectory() {
            // A directory is marked either by its link flag or by a trailing slash in the name
            return (mTarEntry.isDirectory() || mTarEntry.getName().endsWith("/"));
        }
    }
}
