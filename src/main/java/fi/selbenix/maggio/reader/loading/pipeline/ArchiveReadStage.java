package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * PipeTask responsible for reading archive stream to pipe output and loading it through the
 * data processor.
 */
class ArchiveReadStage extends PipelineProcessor.AbstractPipe {

    /**
     * Default maximum time to wait for data in millis, when there is no data to read yet.
     */
    private static final long DEFAULT_MAX_DATA_WAIT_MILLIS = 10 * 1000;

    private DataProcessor mDataProcessor;
    private InputStream mInputStream;
    private OutputStream mOutputStream;

    /**
     * Expected maximum length of read data, if 0 (default) we rely on input stream to return
     * end of stream (-1) at end of data.
     */
    private long mExpectedLength;

    /**
     * Optional object that can tell status of current channel.
     */
    private FileStatus mFileStatus;

    private long mMaxDataWaitMillis = DEFAULT_MAX_DATA_WAIT_MILLIS;

    public ArchiveReadStage(InputStream inputStream,
                            OutputStream outputStream,
                            DataProcessor processor) {
        this.mInputStream = inputStream;
        this.mOutputStream = outputStream;
        this.mDataProcessor = processor;
    }

    @Override public Result process() throws Exception {
        long totalBytesRead = 0;
        final InputStream inputStream = this.mInputStream;
        final byte[] readBuffer = new byte[DEFAULT_BUFFER_SIZE];
        // Fields are copied once so setters called while process() runs do not change this run.
        final long maxDataWaitMillis = mMaxDataWaitMillis;
        long expectedLength = mExpectedLength;

        /**
         * Used to store [offset][len] information to detect if decryption cipher returned
         * less decrypted data than was read from input stream.
         */
        int[] processedSpan = new int[2];
        int attempts = 0;

        // Fetch mFileStatus to local variable.
        final FileStatus fileStatus = mFileStatus;

        try {
            do {
                // The data is unavailable if available returns 0 but status does not show that
                // download has completed.
                if (inputStream.available() == 0 && fileStatus != null) {
                    long t0 = android.os.SystemClock.uptimeMillis();
                    Log.verbose("no data in input stream, waiting for max %d ms, attempt %d",
                            maxDataWaitMillis, attempts);

                    // Wait until new data arrives (or timeout occurs) to proceed reading.
                    synchronized (fileStatus) {
                        fileStatus.wait(maxDataWaitMillis);
                    }

                    // -1 means the size is not known yet; a known size from the status replaces
                    // the length given by setExpectedLength.
                    if (fileStatus.totalFileSize != -1) {
                        expectedLength = fileStatus.totalFileSize;
                    }

                    // If inputStream is still empty and we have no expectedLength we
                    // increment attempts.
                    if (inputStream.available() == 0 && (expectedLength <= 0)) {
                        // Counts consecutive empty waits only while no length is known; with the
                        // default wait, five attempts give up after about 50 seconds, and any data
                        // resets the count.
                        attempts++;
                        if (attempts >= 5) {
                            return Result.failure(String.format(Locale.US,
                                    "already tried %d times, nothing in input, giving up",
                                    attempts));
                        }
                    } else {
                        long millisElapsed = (android.os.SystemClock.uptimeMillis() - t0);
                        attempts = 0;
                        Log.verbose("data received in %d millis, bytes available: %d",
                                millisElapsed, inputStream.available());
                    }
                }

                int readAmount = inputStream.read(readBuffer, 0, readBuffer.length);
                // End of stream with a status object present is not final: the download may still
                // be writing, so the loop goes back to waiting instead of stopping.
                if (readAmount != -1) {
                    totalBytesRead += readAmount;

                    // Run the read chunk through the data processor.
                    byte[] processedBytes = mDataProcessor.process(readBuffer, 0, readAmount,
                            processedSpan);

                    // The processor can hold back part of a chunk, such as an incomplete cipher
                    // block, so the span it fills in decides what is written, not readAmount.
                    mOutputStream.write(processedBytes, processedSpan[0], processedSpan[1]);
                } else if (fileStatus == null && expectedLength <= 0) {
                    // Local file without a known length: end of stream means all data is read.
                    break;
                } else if (fileStatus == null) {
                    return Result.failure(String.format(Locale.US,
                            "end of stream after %d of %d bytes", totalBytesRead,
                            expectedLength));
                }

            } while ((expectedLength <= 0) || totalBytesRead != expectedLength);

            // TODO: Verify expected data size against actual amount? inputStream.read() should
            // work correctly but perhaps it is better to be sure.

            Log.verbose("expected length received: %d", expectedLength);

            // Flush possible fragments out from the decrypting cipher. Some ciphers might
            // buffer final block, if needed.
            byte[] finalBytes = mDataProcessor.processFinal();
            // processFinal may return null or an empty array when nothing is left buffered.
            if (finalBytes != null && finalBytes.length > 0) {
                mOutputStream.write(finalBytes, 0, finalBytes.length);
            }

        } catch (Exception e) {
            Log.warn("error during read phase", e);
            return Result.failure(e);
        } finally {
            // Both streams are closed on every exit, including early failure returns, so the
            // reading side of the pipe sees the end of data.
            IOUtils.closeSilently(mInputStream);
            IOUtils.closeSilently(mOutputStream);
        }

        return Result.success();
    }

    public void setExpectedLength(long expectedLength) {
        mExpectedLength = expectedLength;
    }

    /**
     * Optionally set some data that can be used by process() phase to retrieve download status.
     */
    public void setFileStatus(FileStatus status) {
        Log.debug("FileStatus set: " + status);
        mFileStatus = status;
    }

    public void setMaxDataWaitMillis(long maxDataWaitMillis) {
        // Non-positive values are ignored, since wait(0) would block until notified, with no
        // timeout.
        if (maxDataWaitMillis > 0) {
            mMaxDataWaitMillis = maxDataWaitMillis;
        }
    }
}
