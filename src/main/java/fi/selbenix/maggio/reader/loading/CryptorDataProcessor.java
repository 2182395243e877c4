/*
 * Wraps a javax.crypto Cipher as a DataProcessor so data can be encrypted or decrypted in pieces.
 * Each process call feeds bytes through Cipher.update into one reusable output buffer, and
 * processFinal ends the stream with doFinal. The static factories pick AES in CBC mode with or
 * without PKCS5 padding, with keys and IVs given as hex text. If setup fails the cipher stays null
 * and both methods return null.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor {
    private Cipher mCipher;
    private byte[] mOutBuffer;

    // We use these variables to log crypto speed.
    private long mDecryptedBytes;
    private long mDecryptionTime;

    /**
     * Decodes the hex key and IV, then initialises the cipher in the given mode. The output buffer
     * starts at 8192 plus the block size, which is 8208 for AES's 16-byte blocks. Any setup error
     * is logged and leaves mCipher null.
     */
    private CryptorDataProcessor(int opMode, @NonNull String ivHex, @NonNull String keyHex,
                                 @NonNull String algorithmName,
                                 @NonNull String transformationName) {
        byte[] keyAsBytes = StringUtils.hexStringToByteArray(keyHex);
        byte[] ivAsBytes = StringUtils.hexStringToByteArray(ivHex);
        try {
            SecretKeySpec keySpec = new SecretKeySpec(keyAsBytes, algorithmName);
            mCipher = Cipher.getInstance(transformationName);
            IvParameterSpec ivSpec = new IvParameterSpec(ivAsBytes);

            mCipher.init(opMode, keySpec, ivSpec);
            final int minSize = 8192 + mCipher.getBlockSize();
            mOutBuffer = new byte[minSize];
        } catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
            Log.error(e);
            mCipher = null;
        }
    }

    public static DataProcessor newAESNoPaddingDecryptor(@NonNull String ivHex,
                                                         @NonNull String keyHex) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, ivHex, keyHex, "AES", "AES/CBC/NoPadding");
    }

    public static DataProcessor newAESPKCS5PaddingDecryptor(@NonNull String ivHex,
                                                            @NonNull String keyHex) {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, ivHex, keyHex, "AES", "AES/CBC/PKCS5Padding");
    }

    public static DataProcessor newAESPKCS5PaddingEncryptor(@NonNull String ivHex,
                                                            @NonNull String keyHex) {
        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, ivHex, keyHex, "AES", "AES/CBC/PKCS5Padding");
    }

    @Override
    public byte[] process(byte [] data, int dataOffset, int dataLength, int[] outProcessedOffsetAndLength) {
        if (mCipher == null) {
            return null;
        }
        if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2) {
            throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long startTime = SystemClock.elapsedRealtime();
        // Grows the buffer when the cipher reports it may emit more than the buffer holds.
        if (mCipher.getOutputSize(dataLength) > mOutBuffer.length) {
            mOutBuffer = new byte[mCipher.getOutputSize(dataLength)];
        }
        int processed;
        try {
            processed = mCipher.update(data, dataOffset, dataLength, mOutBuffer);
            outProcessedOffsetAndLength[0] = 0;
            outProcessedOffsetAndLength[1] = processed;
        } catch (ShortBufferException e) {
            Log.error(e);
            return null;
        }

        // Speed stats accumulate only at this log level and are reported once at least 1048576
        // bytes have passed. For example, 2097152 bytes over 500 ms gives 2048 KB / 0.5 s = 4096
        // KB/sec, and then both counters reset.
        if (Log.level >= 5) {
            long elapsedTime = SystemClock.elapsedRealtime() - startTime;
            mDecryptedBytes += processed;
            mDecryptionTime += elapsedTime;
            if (mDecryptionTime > 0 && mDecryptedBytes > 0 && mDecryptedBytes >= 1048576) {
                double decryptionSpeed = ((double) (mDecryptedBytes) / 1024.0d) / ((double) mDecryptionTime / 1000d);
                Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", decryptionSpeed));
                mDecryptedBytes = 0;
                mDecryptionTime = 0;
            }
        }

        return mOutBuffer;
    }

    @Override
    public byte[] processFinal() {
        if (mCipher == null) {
            return null;
        }

        byte[] outBuffer;
        try {
            outBuffer = mCipher.doFinal();
        } catch (GeneralSecurityException e) {
            Log.error(e);
            return null;
        }

        return outBuffer;
    }

}
