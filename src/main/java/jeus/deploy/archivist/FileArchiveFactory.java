package jeus.deploy.archivist;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Opens directories as FileArchives.
 */
public class FileArchiveFactory {
	/**
	 * Opens an existing directory; throws FileNotFoundException when the path is not one.
	 */
	public static FileArchive openArchiveStatic(String path) throws IOException {
		File directory = new File(path);
		if (!directory.isDirectory()) {
			throw new FileNotFoundException(path);
		}
		return new FileArchive(directory);
	}
}
