package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Opens archives by path and copies streams into jars.
 */
public class ArchiveHelper {
	/**
	 * A directory opens as a FileArchive, a file as an InputJarArchive; a path that does not
	 * exist gives null.
	 */
	public static AbstractArchive openArchive(String path) throws IOException {
		File file = new File(path);
		if (file.isDirectory()) {
			return FileArchiveFactory.openArchiveStatic(file);
		}
		if (file.isFile()) {
			return JarArchiveFactory.openArchiveStatic(file);
		}
		return null;
	}

	/**
	 * Opens the entries of a class path; entries that do not exist are left out.
	 */
	public static AbstractArchive[] openArchives(String[] paths) {
		List<AbstractArchive> archives = new ArrayList<AbstractArchive>();
		for (String path : paths) {
			try {
				AbstractArchive archive = openArchive(path);
				if (archive != null) {
					archives.add(archive);
				}
			} catch (IOException e) {
				throw new UncheckedIOException(path, e);
			}
		}
		return archives.toArray(AbstractArchive.nullArray);
	}

	/**
	 * Writes the stream as a new entry of the given name into the jar.
	 */
	public static void copy(InputStream is, String entryName, JarOutputStream out) throws IOException {
		out.putNextEntry(new JarEntry(entryName));
		copy(is, out);
		out.closeEntry();
	}

	static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = is.read(buffer)) >= 0) {
			os.write(buffer, 0, n);
		}
	}
}
