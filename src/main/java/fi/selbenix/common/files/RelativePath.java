/*
 * Identifies a file by a root identifier plus a path under that root, and can also carry a
 * resolved absolute path. Equality and hashing use only the identifier and the relative path, so
 * two values that differ only in absolute path are equal and share a hash.
 */
package fi.selbenix.common.files;

import java.util.HashMap;

public class RelativePath {
	private final String ROOT_ID_KEY = "rootIdentifier";
	private final String RELATIVE_PATH_KEY = "relativePath";
	private final String mRootIdentifier;
	private final String mRelativePath;
	private String mAbsolutePath;

	public RelativePath(final String rootIdentifier, final String relativePath, final String absolutePath) {
		mRootIdentifier = rootIdentifier;
		mRelativePath = relativePath;
		mAbsolutePath = absolutePath;
	}

	/**
	 * Rebuilds a value from dictionaryRepresentation output; the absolute path stays null until
	 * setAbsolutePath is called.
	 */
	public RelativePath(HashMap<String, String> dict) {
		mRootIdentifier = dict.get(ROOT_ID_KEY);
		mRelativePath = dict.get(RELATIVE_PATH_KEY);
	}

	public String absolutePath() {
		return mAbsolutePath;
	}

	/**
	 * Holds only the two identity fields, so the absolute path has to be resolved again after
	 * loading.
	 */
	public HashMap<String, String> dictionaryRepresentation() {
		final HashMap<String, String> dict = new HashMap<String, String>();
		dict.put(ROOT_ID_KEY, mRootIdentifier);
		dict.put(RELATIVE_PATH_KEY, mRelativePath);
		return dict;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final RelativePath that = (RelativePath) o;
		return that.mRootIdentifier.equals(mRootIdentifier) && that.mRelativePath.equals(mRelativePath);
	}

	@Override
	public int hashCode() {
		// XOR of the same two fields that equals compares, which keeps hashCode consistent with
		// equals.
		int result = mRootIdentifier.hashCode();
		result ^= mRelativePath.hashCode();
		return result;
	}

	public String relativePath() {
		return mRelativePath;
	}

	public void setAbsolutePath(final String absolutePath) {
		mAbsolutePath = absolutePath;
	}
}
