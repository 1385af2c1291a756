package jeus.deploy.archivist;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An application or configuration archive whose entries are named by '/'-separated paths.
 */
public abstract class AbstractArchive {
	/**
	 * The path of the archive in the file system.
	 */
	public abstract String getArchiveUri();

	/**
	 * Opens a new entry, replacing an existing one of that name, for writing.
	 */
	public abstract OutputStream addEntry(String name) throws IOException;

	/**
	 * Opens the named entry for reading, or returns null when the archive has no such entry.
	 */
	public abstract InputStream getEntry(String name) throws IOException;
}
