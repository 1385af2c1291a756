package jeus.service.library;

import java.io.FileNotFoundException;
import java.io.IOException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;

/**
 * A jar file or a directory on the class path of a shared library.
 */
public class ClassPathEntry {
	private final String path;

	ClassPathEntry(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public AbstractArchive openArchive() throws IOException {
		AbstractArchive archive = ArchiveHelper.openArchive(path);
		if (archive == null) {
			throw new FileNotFoundException(path);
		}
		return archive;
	}
}
