package fi.selbenix.editions.internal.service;

import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.util.Arrays;

// Passes the data through unchanged.
// It is safe to reuse one because it has no state.
class NoOpDataProcessor extends DataProcessor {
    public static final NoOpDataProcessor INSTANCE = new NoOpDataProcessor();

    public NoOpDataProcessor() {}

    @Override
    public byte[] process(byte[] data, int offset, int length, int[] consumedAndProduced) {
        consumedAndProduced[0] = 0;
        consumedAndProduced[1] = length;
        return Arrays.copyOfRange(data, offset, offset + length);
    }

    @Override
    public byte[] processFinal() {
        return new byte[0];
    }
}
