/*
 * Implements a single-slot handoff between one writing and one reading thread. receive stores a
 * reference to the caller's array with an offset and length, and the read methods drain that slot;
 * the slot is cleared when its length reaches zero. The object's own monitor guards the slot
 * fields, readers sleep on mEmptyBufferLock until a block arrives, and the writer sleeps on
 * mFullBufferLock until the slot is drained. markAllBytesReceived ends the stream once the last
 * block is read, while close ends it at once, and both wake every waiter. Waits time out after one
 * second and re-check the flags, so a missed notify only delays a thread.
 */
package fi.selbenix.maggio.reader.loading;

import java.io.IOException;
import java.io.InputStream;

// Lets the writing thread hand over a byte array directly without a copy.
// The reading thread can process as long it wants; once it has consumed the buffer,
// the writing thread is let continue with the next block.
public class NoCopyInputStream extends InputStream {
    private byte[] mBuffer;
    /**
     * Bytes left to read in mBuffer; 0 before the first block and -1 after a block is drained.
     */
    private int mBufferLength;
    private int mBufferOffset;
    private volatile boolean mIsClosed;
    private volatile boolean mAllDataReceived;
    /**
     * True from receive until the last byte of that block is read; both wait loops test this flag.
     */
    private volatile boolean mHasData;

    private Object mEmptyBufferLock = new Object();  // Reader waits for data

    private Object mFullBufferLock = new Object();   // Writer waits for all data to be consumed by reader

    @Override
    public int available() throws IOException {
        synchronized (this) {
            int length = 0;

            if (mHasData) {
                length = mBufferLength;
            }

            if (length < 0) {
                length = 0;
            }

            return length;
        }
    }

    @Override
    public void close() throws IOException {
        // The flag is set before waking waiters so they see it when they re-check; read then
        // returns -1 even if bytes remain in the slot.
        mIsClosed = true;

        super.close();

        synchronized (this) {
            notifyBufferLocks();
        }
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    public void markAllBytesReceived() {
        mAllDataReceived = true;

        synchronized (this) {
            notifyBufferLocks();
        }
    }

    public void receive(byte[] buffer, int byteOffset, int byteCount) {
        // The flags are checked both before and after waiting, because close or
        // markAllBytesReceived may be called while this thread is blocked; a close during the wait
        // drops the block silently.
        if (mAllDataReceived || mIsClosed) {
            throw new IllegalStateException("Writing to stream after it has been closed" +
                                            ", mAllDataReceived: " + mAllDataReceived +
                                            ", mIsClosed: " + mIsClosed);
        }

        // receive returns as soon as its block is stored, so it is this wait, at the start of the
        // next call, that holds the writer until the reader has drained the previous block.
        waitUntilAllDataConsumed();

        if (mIsClosed) {
            return;
        }

        if (mAllDataReceived) {
            throw new IllegalStateException("Writing to stream after it has been closed");
        }

        if ((byteOffset + byteCount) > buffer.length) {
            throw new IllegalArgumentException("Offset + length is longer than actual byte buffer");
        }

        synchronized (this) {
            // A slot still filled after the wait means another receive stored a block meanwhile,
            // so this one refuses rather than overwrite it.
            if (mBuffer != null || mHasData) {
                throw new IllegalStateException("Buffer is not null, maybe stream is written to from two threads");
            }

            mBuffer = buffer;
            mBufferOffset = byteOffset;
            mBufferLength = byteCount;
            mHasData = true;
        }

        synchronized (mEmptyBufferLock) {
            mEmptyBufferLock.notifyAll();   // data has been received
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("Unsupported operation");        // mark support is not implemented
    }

    @Override
    public long skip(long byteCount) throws IOException {
        return super.skip(byteCount);
    }

    @Override
    public int read() throws IOException {
        waitForDataToConsume();

        if (mIsClosed) {
            return -1;
        }

        int value;

        synchronized (this) {
            // End of stream needs both the end flag and an empty slot; after markAllBytesReceived,
            // any block still present is read out first.
            if (mAllDataReceived && mBufferLength <= 0) {
                return -1;
            }

            if (!mHasData || mBufferLength <= 0 || mBuffer == null || mBufferOffset < 0) {
                throw new IOException("Buffer empty");
            }

            // Masking maps the signed byte to 0..255 so that -1 stays reserved for end of stream.
            value = mBuffer[mBufferOffset] & 0xFF;
            mBufferLength--;
            mBufferOffset++;

            if (mBufferLength > 0 && (mBufferOffset + mBufferLength) > mBuffer.length) {
                throw new IOException("Buffer offset going over buffer end");
            }

            if (mBufferLength == 0) {
                notifyAllDataConsumed();
            }
        }

        return value;
    }

    private void notifyAllDataConsumed() {
        mBuffer = null;
        mBufferLength = -1;
        mBufferOffset = -1;
        mHasData = false;

        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();   // exit thread holding stream in waitUntilAllDataConsumed
        }
    }

    private void notifyBufferLocks() {
        synchronized (mEmptyBufferLock) {
            mEmptyBufferLock.notifyAll();   // reader should check if it's closed
        }

        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();    // writer should check if it's closed
        }
    }

    @Override
    public int read(byte[] resultChunk) throws IOException {
        return read(resultChunk, 0, resultChunk.length);
    }

    @Override
    public int read(byte[] resultChunk, int byteOffset, int byteCount) throws IOException {
        if (resultChunk.length <= 0 || byteCount <= 0) {
            throw new IOException("Buffer or byte count is not at least 1");
        }

        if (resultChunk.length < (byteOffset + byteCount)) {
            throw new IOException("Buffer smaller than byteOffset + byteCount");
        }

        waitForDataToConsume();

        if (mIsClosed) {
            return -1;
        }

        synchronized (this) {
            if (mAllDataReceived && mBufferLength <= 0) {
                return -1;
            }

            if (!mHasData || mBufferLength <= 0 || mBuffer == null || mBufferOffset < 0) {
                throw new IOException("Buffer empty");
            }

            // For a block of 10 bytes at offset 4, read(chunk, 0, 6) copies 6 bytes and leaves
            // offset 10, length 4; the next such call copies 4, leaves length 0 and frees the slot
            // for the writer.
            int readByteCount = Math.min(byteCount, mBufferLength);
            // The array and offset are kept in locals because draining the slot below nulls
            // mBuffer before the arraycopy runs.
            byte[] source = mBuffer;
            int sourceOffset = mBufferOffset;
            mBufferLength -= readByteCount;
            mBufferOffset += readByteCount;

            if (mBufferLength < 0) {
                throw new IOException("Buffer underflow");
            }

            if (mBufferLength > 0 && (mBufferOffset + mBufferLength) > mBuffer.length) {
                throw new IOException("Buffer offset going over buffer end");
            }

            if (mBufferLength == 0) {
                notifyAllDataConsumed();
            }

            if (source.length < (sourceOffset + readByteCount)) {
                throw new IOException("Copy logic error: source too small");
            }

            if ((resultChunk.length - byteOffset) < readByteCount || byteCount < readByteCount) {
                throw new IOException("Copy logic error: destination too small");
            }

            System.arraycopy(source, sourceOffset, resultChunk, byteOffset, readByteCount);

            return readByteCount;
        }
    }

    private void waitForDataToConsume() {
        if (mIsClosed || mAllDataReceived) {
            return; // no need to wait for more
        }

        // An interrupt is printed and ignored; the loop keeps waiting until data arrives or the
        // stream ends.
        while (!mIsClosed && !mAllDataReceived) {
            boolean hasData;

            synchronized (this) {
                hasData = mHasData;
            }

            if (hasData) {
                return; // has data so no need to wait for it
            }

            try {
                synchronized (mEmptyBufferLock) {
                    mEmptyBufferLock.wait(1000);
                }
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        }
    }

    public void waitUntilAllDataConsumed() {
        // Returns once the slot is empty, or at once when the stream is closed or complete, even
        // if a block is still unread.
        while (!mIsClosed && !mAllDataReceived) {
            boolean hasData;

            synchronized (this) {
                hasData = mHasData;
            }

            if (!hasData) {
                return; // no more data so no need to wait anything
            }

            try {
                synchronized (mFullBufferLock) {
                    mFullBufferLock.wait(1000);
                }
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
        }
    }
}
