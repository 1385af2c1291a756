/*
 * Reads a jar through one JarFile, opened in the constructor and held until close or delete; every
 * read, listing, manifest and URL goes through it or its file, and addEntry always fails. An
 * embedded jar is copied to a temporary file and reopened as a temporary archive. extractArchive
 * writes every file entry into a directory and refuses any entry that would land outside it.
 */
package jeus.deploy.archivist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A jar, war, ear or rar file opened for reading. An archive embedded in another jar is read
 * from a temporary copy, removed when the archive is closed.
 */
public class InputJarArchive extends AbstractArchive {
	private final File file;
	private final String uri;
	/**
	 * True only for the temporary copy of an embedded jar, which is deleted when opening fails or
	 * the archive is closed.
	 */
	private final boolean temporary;
	private final JarFile jarFile;

	InputJarArchive(File file) throws IOException {
		this(file.getAbsoluteFile(), file.getAbsolutePath(), false);
	}

	private InputJarArchive(File file, String uri, boolean temporary) throws IOException {
		this.file = file;
		this.uri = uri;
		this.temporary = temporary;
		try {
			this.jarFile = new JarFile(file);
		} catch (IOException e) {
			// No archive will exist to close this copy, so it is removed here.
			if (temporary) {
				file.delete();
			}
			throw e;
		}
	}

	public String getArchiveUri() {
		return uri;
	}

	public JarFile getJarFile() {
		return jarFile;
	}

	public OutputStream addEntry(String name) throws IOException {
		throw new IOException(uri + " is opened for reading only");
	}

	public InputStream getEntry(String name) throws IOException {
		JarEntry entry = jarFile.getJarEntry(name);
		// Directory entries read as absent, matching entries(), though contains() still finds
		// them.
		return entry == null || entry.isDirectory() ? null : jarFile.getInputStream(entry);
	}

	public boolean contains(String name) {
		return jarFile.getEntry(name) != null;
	}

	public Enumeration<String> entries() {
		List<String> names = new ArrayList<String>();
		for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
			JarEntry entry = e.nextElement();
			if (!entry.isDirectory()) {
				names.add(entry.getName());
			}
		}
		return Collections.enumeration(names);
	}

	@Override
	public Manifest getManifest() throws IOException {
		return jarFile.getManifest();
	}

	/**
	 * The jar held in the named entry, or null when there is no such file entry.
	 */
	public AbstractArchive getEmbeddedArchive(String name) throws IOException {
		InputStream is = getEntry(name);
		if (is == null) {
			return null;
		}
		File copy = File.createTempFile("embedded", ".jar");
		try {
			OutputStream os = new FileOutputStream(copy);
			try {
				ArchiveHelper.copy(is, os);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			copy.delete();
			throw e;
		} finally {
			is.close();
		}
		// Entry lib/a.jar of /apps/shop.ear gets the uri /apps/shop.ear/lib/a.jar on Unix, while
		// its file is the temporary copy.
		return new InputJarArchive(copy, uri + File.separator + name.replace('/', File.separatorChar), true);
	}

	public URL getEntryURL(String name) throws IOException {
		// Built from the file on disk, which for an embedded archive is its temporary copy, not
		// its uri.
		return contains(name) ? new URL("jar:" + file.toURI().toURL() + "!/" + name) : null;
	}

	@Override
	public URL getEntryURL(String name, URLStreamHandler handler) throws IOException {
		return contains(name) ? new URL(null, "jar:" + file.toURI().toURL() + "!/" + name, handler) : null;
	}

	/**
	 * Writes every entry below the named directory of the given archive; an absolute name is
	 * used as the directory itself.
	 */
	public void extractArchive(FileArchive parent, String name) throws IOException {
		File root = new File(name).isAbsolute() ? new File(name) : parent.getFile(name);
		FileArchive target = FileArchiveFactory.createArchiveStatic(root.getPath());
		// The trailing separator keeps a sibling such as /out/app2 from passing the prefix test
		// for root /out/app.
		String rootPath = root.getCanonicalPath() + File.separator;
		for (Enumeration<String> e = entries(); e.hasMoreElements();) {
			String entry = e.nextElement();
			// Canonical paths resolve ".." and links, so an entry such as ../x is refused before
			// it is written.
			if (!new File(root, entry).getCanonicalPath().startsWith(rootPath)) {
				throw new IOException(entry + " in " + uri + " lies outside " + root);
			}
			InputStream is = getEntry(entry);
			try {
				OutputStream os = target.addEntry(entry);
				try {
					ArchiveHelper.copy(is, os);
				} finally {
					os.close();
				}
			} finally {
				is.close();
			}
		}
	}

	public boolean exists() {
		return file.isFile();
	}

	/**
	 * Closes the archive and deletes its file.
	 */
	public boolean delete() {
		try {
			jarFile.close();
		} catch (IOException ignored) {
		}
		// A file that is already gone counts as deleted.
		return file.delete() || !file.exists();
	}

	public void close() throws IOException {
		jarFile.close();
		if (temporary) {
			file.delete();
		}
	}
}
