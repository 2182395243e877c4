/*
 * Pipeline stage that runs an extractor over one input stream, passing extracted files to the
 * given receiver, and closes that stream once extraction ends.
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import fi.selbenix.common.extraction.Extractor;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class ArchiveExtractStage extends PipelineProcessor.AbstractPipe {
    private Extractor mExtractor;
    private InputStream mInputStream;
    private Extractor.FileReceiver mOutputFileReceiver;

    public ArchiveExtractStage(
            Extractor extractor,
            InputStream inputStream,
            Extractor.FileReceiver outputFileReceiver) {
        this.mExtractor = extractor;
        this.mInputStream = inputStream;
        this.mOutputFileReceiver = outputFileReceiver;
    }

    @Override public Result process() throws Exception {
        try {
            mExtractor.extract(mInputStream, mOutputFileReceiver);
        } finally {
            // Closing in finally releases the stream even when extraction throws; closeQuietly
            // swallows close errors, so they never replace the extraction exception, which still
            // propagates instead of success.
            IOUtils.closeQuietly(mInputStream);
        }

        return Result.success();
    }
}
