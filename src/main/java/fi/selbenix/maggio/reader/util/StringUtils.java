/*
 * Converts byte arrays to and from lowercase hex strings, and decrypts data with AES in CBC mode
 * without padding. The key and IV arrive as hex strings and are parsed by hexStringToByteArray.
 * All members are static.
 */
package fi.selbenix.maggio.reader.util;

import fi.selbenix.common.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringUtils {
    private StringUtils() {
    }

    /**
     * Each byte becomes two characters, high nibble first, so 0x3F gives "3f". Masking before the
     * shift keeps negative bytes from sign-extending.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = nibbleToHex((bytes[i] & 0xF0) >> 4);
            chars[i * 2 + 1] = nibbleToHex(bytes[i] & 0x0F);
        }
        return new String(chars);
    }

    public static char nibbleToHex(int b) {
        if (b < 0x00 || b > 0xff) {
            throw new IllegalArgumentException("Invalid value '" + b + "'");
        }
        // Values 10 to 15 map to 'a' to 'f', so 11 gives 'b'.
        return (char) (b < 0x0A ? '0' + b : 'a' + (b - 0x0A));
    }

    /**
     * Logs and returns null on any exception. With NoPadding, the input length must be a multiple
     * of the 16-byte AES block, or doFinal throws.
     */
    public static byte[] decryptBytes(byte[] bytes, String sha1HexIdentifier, String ivHex) {
        try {
            byte[] keyBytes = StringUtils.hexStringToByteArray(sha1HexIdentifier);
            byte[] ivBytes = StringUtils.hexStringToByteArray(ivHex);

            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(ivBytes));
            // Starts with room for the input plus one block, and grows to getOutputSize if the
            // cipher asks for more.
            byte[] decryptedData = new byte[bytes.length + cipher.getBlockSize()];
            while (cipher.getOutputSize(bytes.length) > decryptedData.length) {
                decryptedData = new byte[cipher.getOutputSize(bytes.length)];
            }
            int bytesWritten = cipher.update(bytes, 0, bytes.length, decryptedData);
            byte[] lastBytes = cipher.doFinal();
            // Trims the buffer to the bytes actually produced by update and doFinal.
            if (decryptedData.length != bytesWritten + lastBytes.length) {
                byte[] newDataArray = new byte[bytesWritten + lastBytes.length];
                System.arraycopy(decryptedData, 0, newDataArray, 0, bytesWritten);
                System.arraycopy(lastBytes, 0, newDataArray, bytesWritten, lastBytes.length);
                decryptedData = newDataArray;
            }

            return decryptedData;
        } catch (Exception e) {
            Log.error("Crypto failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Reads two hex characters per byte, so "3f" gives 0x3F. An odd-length string throws at
     * charAt.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }
}
