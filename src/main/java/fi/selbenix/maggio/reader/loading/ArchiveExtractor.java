package fi.selbenix.maggio.reader.loading;

import android.os.Handler;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Log;
import fi.selbenix.common.extraction.Extractor;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.reader.loading.pipeline.FileStatus;
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;


import java.io.FileOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ArchiveExtractor extracts files from a source archive into a destination directory.
 * Extraction can be resumed, skipping the files that were already extracted.
 */
public class ArchiveExtractor {
    public interface Listener {
        /**
         * this callback is fired for each extracted file.
         * @param extractor this object
         * @param relativeFilePath the relative path to the file that was just extracted
         */
        void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath);

        /**
         * fired if the extraction failed.
         * @param extractor this object
         * @param error the cause of the failure,
         */
        void onExtractionFailed(ArchiveExtractor extractor, Exception error);

        void onExtractionSucceeded(ArchiveExtractor extractor);
    }

    /** keys in the extraction state JSON */
    private static String KEY_FINISHED = "finished";
    private static String KEY_EXTRACTED_PATHS = "extracted_paths";

    private final FileStatus mInputFileStatus = new FileStatus();
    private File mExtractionDirectory;
    private PipelineProcessor mArchiveProcessor;
    private Listener mListener;
    private volatile boolean mCancelled;
    private boolean mFinished;
    private Handler mCallbackHandler;
    /**
     * a quick in-memory registry of the _relative_ paths to files that have been
     * extracted.
     */
    private ArrayList<String> mExtractedFiles;

    public ArchiveExtractor() {
        mCallbackHandler = AndroidVersionUtils.currentLooperHandler();
        mExtractedFiles = new ArrayList<>();
    }

    private Extractor.Listener mExtractorListener = new Extractor.Listener() {

        @Override
        public void onComplete(Extractor extractor, boolean success) {
            Log.debug("extraction completed, success: " + success);
            if (mCancelled) {
                return;
            }

            if (success) {
                extractionSucceeded();
            }
            else {
                Log.error("Extraction failed");
                failedWithError(new Exception("Extraction failed"));
            }
        }

        @Override
        public void onExtractedFile(String relativeFilePath) {
            Log.debug("onExtractedFile: " + relativeFilePath);
            // this callback may be fired on a bg thread
            mExtractedFiles.add(relativeFilePath);
            saveExtractionState();
            notifyListenerExtractedFile(relativeFilePath);
        }

        @Override
        public boolean shouldExtractFile(String relativeFilePath, long archiveEntrySize) {
            if (mExtractedFiles.contains(relativeFilePath)) {
                final File extractedFile = new File(mExtractionDirectory, relativeFilePath);
                if (extractedFile.exists()) {
                    // for extra caution, make sure we haven't left a corrupted file behind.
                    if (extractedFile.length() != archiveEntrySize) {
                        Log.warn("File '" + relativeFilePath + "' is on disk but sizes don't match: " +
                        "on disk :" + extractedFile.length() + ", in archive " + archiveEntrySize + ".");
                        return true;
                    } else {
                        //the file is on disk, don't extract again
                        return false;
                    }
                }
                else {
                    Log.error("File '" + relativeFilePath + "' is in mExtractedFiles but " +
                            "can't be found on disk.");
                }
            }
            return true;
        }
    };

    private PipelineProcessor.AbstractPipe.OnPipeCallbacks mStageListener = new PipelineProcessor.AbstractPipe.OnPipeCallbacksSupport() {
        @Override
        public void onPipeError(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result) {
            Log.error("archive pipeline stage has failed, stage: " + pipe +
                    ", result: " + result.exception);
            failedWithError(new Exception(result.exception));
        }
    };

    private String extractionStateFilePath() {
        return mExtractionDirectory + File.separator + "_ExtractionState.json";
    }

    private void extractionSucceeded() {
        Assertions.assertNotMainThread();
        mFinished = true;
        saveExtractionState();

        notifyListenerSucceeded();
    }

    private void failedWithError(Exception e) {
        if (mArchiveProcessor != null) {
            mArchiveProcessor.shutdown(true);
        }

        if (mCancelled) {
            return;
        }
        mExtractedFiles.clear();
        notifyListenerExtractionFailed(e);
    }

    /**
     * load the serialized state of this extraction from a file in the extraction directory.
     * This is how we make this all resumable.
     */
    private void loadExtractionState() {
        String filePath = extractionStateFilePath();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            fis.close();

            String json = new String(buffer);
            JSONObject jsonObject = new JSONObject(json);

            Log.debug("loaded existing extraction state from path: " + filePath);

            mFinished = jsonObject.getBoolean(KEY_FINISHED);
            JSONArray extractedPaths = jsonObject.getJSONArray(KEY_EXTRACTED_PATHS);
            for (int i = 0; i < extractedPaths.length(); ++i) {
                final String path = extractedPaths.getString(i);
                mExtractedFiles.add(path);
            }
        } catch(FileNotFoundException e) {
            //this is fine, we just don't have persisted state yet
            Log.debug("file not found: " + filePath);
        } catch (IOException e) {
            Log.error("Failed reading extraction state file", e);
        } catch (JSONException e) {
            Log.error("Failed parsing extraction state JSON", e);
        } finally {
            IOUtils.closeSilently(fis);
        }
    }

    private void notifyListenerExtractedFile(final String relativeFilePath) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mListener.onExtractedFile(ArchiveExtractor.this,
                        relativeFilePath);
            }
        });
    }

    private void notifyListenerExtractionFailed(final Exception error) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                mListener.onExtractionFailed(ArchiveExtractor.this, error);
            }
        });
    }

    private void notifyListenerSucceeded() {
        if (mCancelled) {
            return;
        }
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCancelled) {
                    return;
                }
                Log.debug("Extraction complete");
                mListener.onExtractionSucceeded(ArchiveExtractor.this);
            }
        });
    }

    /**
     * persist the serialized version of this object to the file system so that we can
     * suspend and resume extraction across app invocations.
     */
    private void saveExtractionState() {
        Assertions.assertNotMainThread();
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put(KEY_FINISHED, mFinished);
            JSONArray array = new JSONArray();
            for (String path : mExtractedFiles) {
                array.put(path);
            }
            object.put(KEY_EXTRACTED_PATHS, array);
        } catch (JSONException e) {
            Log.error("Failed creating extraction state JSON", e);
            return;
        }
        final String json = object.toString();

        //write atomically so a partially written state file is never left behind
        String path = extractionStateFilePath();
        AtomicFile atomicFile = new AtomicFile(new File(path));
        FileOutputStream out = null;
        try {
            out = atomicFile.startWrite();
            out.write(json.getBytes());
            atomicFile.finishWrite(out);
        } catch(IOException e) {
            Log.error("Failed saving extraction state to disk", e);
            IOUtils.failSilently(atomicFile, out);
        }
    }

    public void cancel() {
        Log.debug("canceling archive extraction");
        mCancelled = true;
        if (mArchiveProcessor != null) {
            mArchiveProcessor.shutdown(true);
        }
    }

    /**
     * wakes up the pipeline waiting for more data to become readable from the source file.
     */
    public void noteBytesAreReadableFromSourceFile() {
        synchronized (mInputFileStatus) {
            mInputFileStatus.notifyAll();
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * required.  The size of the source file needs to be set so that the pipeline can
     * know the total expected size of the extraction operation.  Once set, it cannot be
     * changed to a different value.
     */
    public void setSourceFileSize(long fileSize) {
        if (fileSize <= 0) {
            throw new IllegalArgumentException("File size must be positive");
        }
        if (mInputFileStatus.totalFileSize > 0 && mInputFileStatus.totalFileSize != fileSize) {
            throw new IllegalStateException("Source file size cannot be changed after being set");
        }
        mInputFileStatus.totalFileSize = fileSize;
    }

    /**
     * the primary entry point for resumable extraction.
     * @param sourceFile the source archive (on disk) from which extraction is proceeding
     * @param extractionDirectory the destination directory for extraction
     * @param dataProcessor the processor applied to the data read from the source file.
     */
    public void startExtracting(File sourceFile, File extractionDirectory,
                                DataProcessor dataProcessor) {

        Log.debug(String.format(Locale.US, "startExtractingFile: sourceFile: %s, "
                + "extractionDirectory: %s, bytes on disk: %d, download size: %d",
                sourceFile, extractionDirectory, sourceFile.length(), mInputFileStatus.totalFileSize));

        mExtractionDirectory = extractionDirectory;
        loadExtractionState();

        //extractedFiles is now populated from the serialized state.  Now notify the interested
        //parties of what's already been extracted.
        for (String path : mExtractedFiles) {
            notifyListenerExtractedFile(path);
        }

        if (mFinished) {
            //hey, look, it's already done!
            Log.debug("extraction fully completed from previous extraction");
            notifyListenerSucceeded();
            return;
        }

        try {
            mArchiveProcessor = new PipelineProcessor.PipelineBuilder()
                    .withDataProcessor(dataProcessor)
                    .withOutputDirectory(extractionDirectory)
                    .withSourceFile(sourceFile)
                    .withSourceFileStatus(mInputFileStatus)
                    .withSourceFileExpectedLength(mInputFileStatus.totalFileSize)
                    .withSourceFileMaxDataWaitMillis(1000 * 60) //give up waiting on the archive after 60 seconds
                    .withExtractListener(mExtractorListener)
                    .withPipeListener(mStageListener)
                    .execute();
        } catch(Exception e) {
            Log.error("unexpected error while starting archive pipeline", e);
            failedWithError(new Exception(e));
        }
    }
}
