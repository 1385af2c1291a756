package jeus.deploy.archivist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jeus.util.file.FileUtils;

/**
 * An archive that is a directory: each entry is a file below it.
 */
public class FileArchive extends AbstractArchive {
	private final File directory;

	FileArchive(File directory) {
		this.directory = directory.getAbsoluteFile();
	}

	public String getArchiveUri() {
		return directory.getPath();
	}

	/**
	 * The file of the named entry, whether or not it exists.
	 */
	public File getFile(String name) {
		return new File(directory, name.replace('/', File.separatorChar));
	}

	/**
	 * Creates the entry's missing parent directories.
	 */
	public OutputStream addEntry(String name) throws IOException {
		File file = getFile(name);
		FileUtils.makeDirectories(file);
		return new FileOutputStream(file);
	}

	public InputStream getEntry(String name) throws IOException {
		File file = getFile(name);
		return file.isFile() ? new FileInputStream(file) : null;
	}
}
