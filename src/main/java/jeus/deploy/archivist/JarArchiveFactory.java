package jeus.deploy.archivist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens jar, war, ear and rar files as InputJarArchives.
 */
public class JarArchiveFactory {
	public static InputJarArchive openArchiveStatic(String path) throws IOException {
		return openArchiveStatic(new File(path));
	}

	/**
	 * Throws FileNotFoundException when the path is not a file, IOException when it is not a
	 * zip file.
	 */
	public static InputJarArchive openArchiveStatic(File file) throws IOException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new InputJarArchive(file);
	}
}
