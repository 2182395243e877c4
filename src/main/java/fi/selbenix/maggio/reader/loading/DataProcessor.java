/*
 * Base for streaming byte transformations. Subclasses turn input into output via process and may
 * hold bytes back until processFinal, and processOnlyChunk combines the two for a single complete
 * buffer.
 */
package fi.selbenix.maggio.reader.loading;

import java.util.Arrays;

// Interface to process data, can be used by processOnlyChunk() method.
public abstract class DataProcessor {

    /**
     * Returns null if either step fails. The process result is trimmed to its reported length, for
     * example 4096 valid bytes in an 8208-byte buffer. The final chunk, say 16 bytes, is then
     * appended, for 4112 bytes in all.
     */
    public byte[] processOnlyChunk(byte [] chunkData) {

        int[] outOffsetAndLength = new int[2];
        byte[] outData = process(chunkData, 0, chunkData.length, outOffsetAndLength);
        if (outData == null) {
            return null;
        }

        if (outOffsetAndLength[0] != 0 || outOffsetAndLength[1] != outData.length) {
            outData = Arrays.copyOfRange(outData, outOffsetAndLength[0],
                    outOffsetAndLength[1]);
        }

        byte[] finalChunk = processFinal();
        if (finalChunk == null) {
            return null;
        } else if (finalChunk.length > 0) {
            byte[] tmpBuf = new byte[outData.length + finalChunk.length];
            System.arraycopy(outData, 0, tmpBuf, 0, outData.length);
            System.arraycopy(finalChunk, 0, tmpBuf, outData.length, finalChunk.length);
            outData = tmpBuf;
        }

        return outData;
    }

    public abstract byte[] process(byte [] data, int dataOffset, int dataLength, int[] outProcessedOffsetAndLength);

    public abstract byte[] processFinal();

}
