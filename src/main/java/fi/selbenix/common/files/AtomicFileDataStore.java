/*
 * Implements DataStore over a single file, passing every read and write to the shared Helpers disk
 * routines.
 */
package fi.selbenix.common.files;

import fi.selbenix.common.Helpers;

import java.io.File;

public class AtomicFileDataStore implements DataStore {
	private final File mFile;

	public AtomicFileDataStore(final File file) {
		mFile = file;
	}

	@Override
	public byte[] read() {
		return Helpers.loadBytesFromDisk(mFile);
	}

	@Override
	public boolean write(final byte[] bytes) {
		return Helpers.saveBytesToDisk(mFile, bytes);
	}
}
