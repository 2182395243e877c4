/*
 * Holds one private constant giving a byte buffer capacity.
 */
package fi.selbenix.common.urldownload;

public final class CronetRequestCallbackKt {
    /**
     * 64 * 1024 = 65,536 bytes.
     */
    private static final int BYTE_BUFFER_CAPACITY_BYTES = 64 * 1024;
}
