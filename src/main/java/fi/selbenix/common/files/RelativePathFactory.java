/*
 * Converts between absolute paths under one root directory and RelativePath values, in both
 * directions.
 */
package fi.selbenix.common.files;

import java.io.File;
import java.util.HashMap;

public class RelativePathFactory {
	private final String mRootPath;

	public RelativePathFactory(final String rootPath) {
		// Ensures the root ends in a slash, so "/data/app" becomes "/data/app/" and stripping it
		// from "/data/app/x" leaves "x" rather than "/x".
		if (!rootPath.endsWith("/")) {
			mRootPath = rootPath.concat("/");
		} else {
			mRootPath = rootPath;
		}
	}

	public RelativePath relativePath(final String absolutePath) {
		// Paths outside the root give null.
		if (!absolutePath.startsWith(mRootPath)) {
			return null;
		}

		// For example, "/data/app/docs/a.txt" gives "docs/a.txt", tagged with the fixed root
		// identifier "Default".
		final String relativePath = absolutePath.replace(mRootPath, "");
		return new RelativePath("Default", relativePath, absolutePath);
	}

	public RelativePath relativePath(final HashMap<String, String> dict) {
		final RelativePath relativePath = new RelativePath(dict);
		final String path = relativePath.relativePath();
		// Null when the dictionary lacks the relative path key; the stored root identifier plays
		// no part in choosing the directory.
		if (path == null) {
			return null;
		}
		relativePath.setAbsolutePath(new File(mRootPath, path).getAbsolutePath());
		return relativePath;
	}
}
