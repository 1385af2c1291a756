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
		return openArchiveStatic(new File(path));
	}

	public static FileArchive openArchiveStatic(File directory) throws IOException {
		if (!directory.isDirectory()) {
			throw new FileNotFoundException(directory.getPath());
		}
		return new FileArchive(directory);
	}

	/**
	 * Opens the directory, creating it when missing.
	 */
	public static FileArchive createArchiveStatic(String path) throws IOException {
		File directory = new File(path);
		if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
			throw new IOException("cannot create directory " + path);
		}
		return new FileArchive(directory);
	}
}
