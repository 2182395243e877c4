package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.common.extraction.Untar;
import fi.selbenix.maggio.reader.loading.DataProcessor;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * PipelineProcessor system to process input data through multiple Pipes in different threads.
 * Pipes are connected together using Pipe from the standard java library. Pipes are executed in
 * single Executor and PipelineProcessor has only shutdown method which is used to terminate the
 * pipeline. Callees are expected to keep track if all pipes has (or have not) finished processing
 * data.
 */
public class PipelineProcessor {

    private ExecutorService mExecutorService;

    private PipelineProcessor(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    public static PipelineProcessor execute(AbstractPipe... pipes) throws InterruptedException, ExecutionException, IOException {
        Log.debug("starting pipeline");
        ExecutorService es = Executors.newFixedThreadPool(pipes.length);
        PipelineProcessor processor = new PipelineProcessor(es);

        for (AbstractPipe pipe : pipes) {
            es.submit(pipe);
        }

        /**
         * Shutting down in here is intentional to minimize risk of forgetting to call
         * shutdown method if execute() returns successfully. Already submitted pipes keep
         * running.
         */
        es.shutdown();
        Log.debug("pipeline started");
        return processor;
    }

    /**
     * Run the shutdown phase accordingly, must be called to release system resources.
     */
    public void shutdown(boolean force) {
        Log.debug("shutting down pipeline executor, force: %s", force);
        if (force) {
            mExecutorService.shutdownNow();
            /**
             * If this fails then there must be some task that does not yet respond to interruption.
             */
            try {
                if (!mExecutorService.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.warn("some pipeline tasks failed to terminate in given time");
                }
            } catch (InterruptedException ignored) {
            }
        } else {
            mExecutorService.shutdown();
        }
    }

    /**
     * All ProcessorTasks must have their input and output streams defined in the constructor.
     * Base class will always execute process() and then the PipeListener.
     * This way the subclass needs always only to implement the process().
     * Result is returned as a return value of the call().
     */
    public static abstract class AbstractPipe implements Callable<AbstractPipe.Result> {

        /**
         * Buffer size used by pipes when reading data.
         */
        public static final int DEFAULT_BUFFER_SIZE = 16384;
        OnPipeCallbacks pipeListener;

        /**
         * Main "start" method called by invoking call() from outside.
         */
        @Override public final Result call() throws Exception {
            Result res;
            try {
                long t0 = SystemClock.uptimeMillis();
                res = process();
                long t1 = SystemClock.uptimeMillis();
                Log.debug("pipe phase %s completed in %f s", getClass().getSimpleName(), (float) (t1 - t0) / 1000);
            } catch (Exception e) {
                Log.warn("exception during pipe process() phase, pipe: " + getClass().getName(), e);
                res = Result.failure(e);
            }

            /**
             * Notify listener about possible exception status.
             */
            if (res.success) {
                pipeListener.onPipeSuccess(this, res);
            } else {
                pipeListener.onPipeError(this, res);
            }

            return res;
        }

        /**
         * Main entry point for pipe operation phase.
         */
        public abstract Result process() throws Exception;

        /**
         * Result object for process() method calls.
         */
        public static class Result {
            public final boolean success;
            public final Exception exception;

            public static Result failure(Exception e) {
                return new Result(false, e);
            }

            public static Result failure(String errorMessage) {
                return new Result(false, new IllegalStateException(errorMessage));
            }

            private Result(boolean success, Exception exception) {
                this.success = success;
                this.exception = exception;
            }

            public static Result success() {
                return new Result(true, null);
            }
        }

        public interface OnPipeCallbacks {
            void onPipeSuccess(AbstractPipe pipe, Result result);
            void onPipeError(AbstractPipe pipe, Result result);
        }

        /**
         * No-op support implementation of callbacks interface (a convenience class).
         */
        public static class OnPipeCallbacksSupport implements OnPipeCallbacks {
            public void onPipeSuccess(AbstractPipe pipe, Result result) {}
            public void onPipeError(AbstractPipe pipe, Result result) {}
        }
    }

    public static class PipelineBuilder {
        private Extractor.Listener mExtractListener;
        private File mSourceFile;
        private AbstractPipe.OnPipeCallbacks mPipeListener;
        private File mOutputDirectory;
        private Extractor.FileReceiver mOutputFileReceiver;
        private DataProcessor mDataProcessor;
        private FileStatus mSourceFileStatus;

        private long mMaxDataWaitMillis;

        /**
         * Expected length of source file in case it is actively being downloaded, if
         * > 0 then pipe task will read its contents until expected data has been loaded.
         */
        private long mSourceFileExpectedLength;

        public PipelineBuilder() {}

        private void validateAndInit() {
            if (mDataProcessor == null) {
                throw new IllegalStateException("dataProcessor must be non null");
            }
            if (mSourceFile == null) {
                throw new IllegalStateException("sourceFile must be non null");
            }
            if (mExtractListener == null) {
                throw new IllegalStateException("extractListener must be non null");
            }
            if (mPipeListener == null) {
                Log.warn("no pipe listener attached, using no-op listener");
                mPipeListener = new AbstractPipe.OnPipeCallbacksSupport();
            }

            if (mOutputDirectory == null && mOutputFileReceiver == null) {
                throw new IllegalStateException(
                        "Either output directory or file receiver must be set");
            }
            if (mOutputDirectory != null && mOutputFileReceiver != null) {
                throw new IllegalStateException(
                        "Both output directory and file receiver cannot be set");
            }
            if (mOutputDirectory != null) {
                if (!mOutputDirectory.exists()) {
                    if (!mOutputDirectory.mkdirs()) {
                        throw new IllegalStateException(
                                "unable to create output directory: " + mOutputDirectory);
                    }
                    if (!mOutputDirectory.canWrite() || !mOutputDirectory.canRead()) {
                        throw new IllegalStateException(
                                "no read/write permission to output directory: " +
                                        mOutputDirectory);
                    }
                }
            }

            if (mSourceFileExpectedLength <= 0 && mSourceFileStatus == null) {
                Log.warn("unknown source file length and no file status, file must be locally " +
                        "present");
            }

            Log.debug("creating pipeline from sourceFile: %s, sourceFileExpectedLength: %d, " +
                            "outputDirectory: %s",
                    mSourceFile, mSourceFileExpectedLength, mOutputDirectory);
        }

        /**
         * Build 2 pipes that connect to each other to write-read data from source and output streams. To pass
         * the data between them we use Pipe from java.nio.
         * 1. Source file -> data processor -> Pipe sink
         * 2. Pipe source -> Extractor -> output directory or file receiver
         */
        public AbstractPipe[] build() throws IOException {
            validateAndInit();

            /**
             * The Pipe for read() and extract() phases.
             */
            Pipe pipe = Pipe.open();
            Pipe.SinkChannel sink = pipe.sink();
            Pipe.SourceChannel source = pipe.source();

            /**
             * Stream to read the source file for processing.
             */
            InputStream sourceFileStream = new FileInputStream(mSourceFile);

            OutputStream pipedAsStream = Channels.newOutputStream(sink);

            /**
             * Read phase: reads the source file through the data processor into the pipe.
             */
            ArchiveReadStage readPhase = new ArchiveReadStage(sourceFileStream,
                    pipedAsStream, mDataProcessor);
            readPhase.setExpectedLength(mSourceFileExpectedLength);

            readPhase.setFileStatus(mSourceFileStatus);
            readPhase.setMaxDataWaitMillis(mMaxDataWaitMillis);

            readPhase.pipeListener = mPipeListener;

            /**
             * Extracting phase will occur in a separate thread, extracting files to the given
             * output directory or file receiver.
             */
            Extractor.FileReceiver receiverToUse = mOutputFileReceiver;
            if (receiverToUse == null) {
                receiverToUse = new Extractor.FileSystemFileReceiver(mOutputDirectory);
            }

            Extractor extractor =
                                new Untar();
            extractor.setListener(mExtractListener);

            InputStream channelAsIs = Channels.newInputStream(source);

            ArchiveExtractStage extractPhase =
                    new ArchiveExtractStage(extractor, channelAsIs, receiverToUse);
            extractPhase.pipeListener = mPipeListener;

            return new AbstractPipe[] { readPhase, extractPhase };
        }

        public PipelineProcessor execute() throws IOException, ExecutionException, InterruptedException {
            AbstractPipe[] pipes = build();
            return PipelineProcessor.execute(pipes);
        }

        public PipelineBuilder withDataProcessor(DataProcessor dataProcessor) {
            this.mDataProcessor = dataProcessor;
            return this;
        }

        public PipelineBuilder withExtractListener(Extractor.Listener listener) {
            this.mExtractListener = listener;
            return this;
        }

        public PipelineBuilder withOutputDirectory(File outputDirectory) {
            this.mOutputDirectory = outputDirectory;
            return this;
        }

        public PipelineBuilder withOutputFileReceiver(Extractor.FileReceiver fileReceiver) {
            this.mOutputFileReceiver = fileReceiver;
            return this;
        }

        public PipelineBuilder withPipeListener(AbstractPipe.OnPipeCallbacks pipeListener) {
            this.mPipeListener = pipeListener;
            return this;
        }

        public PipelineBuilder withSourceFile(File sourceFile) {
            this.mSourceFile = sourceFile;
            return this;
        }

        public PipelineBuilder withSourceFileExpectedLength(long expectedSourceFileLength) {
            this.mSourceFileExpectedLength = expectedSourceFileLength;
            return this;
        }

        /**
         * Set the data max wait time for read phase, see
         * {@link ArchiveReadStage#setMaxDataWaitMillis}.
         */
        public PipelineBuilder withSourceFileMaxDataWaitMillis(long maxDataWaitMillis) {
            this.mMaxDataWaitMillis = maxDataWaitMillis;
            return this;
        }

        /**
         * Optionally add data status instance for source file.
         */
        public PipelineBuilder withSourceFileStatus(FileStatus sourceFileStatus) {
            this.mSourceFileStatus = sourceFileStatus;
            return this;
        }
    }
}
