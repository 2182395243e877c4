/*
 * Contract for storing and fetching one blob of bytes, with write reporting success.
 */
package fi.selbenix.common.files;

public interface DataStore {
	byte[] read();

	boolean write(byte[] data);
}
