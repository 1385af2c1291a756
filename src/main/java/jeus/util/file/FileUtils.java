package jeus.util.file;

import java.io.File;
import java.io.IOException;

/**
 * File and directory helpers shared by the server code.
 */
public class FileUtils {
	/**
	 * Creates the missing parent directories of the given file, so that the file itself can be
	 * created. Throws IOException when they cannot be made.
	 */
	public static void makeDirectories(File file) throws IOException {
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new IOException("cannot create directory " + parent);
		}
	}
}
