package jeus.deploy.archivist;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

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
	 * The directory itself.
	 */
	public File getFile() {
		return directory;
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

	public boolean contains(String name) {
		return getFile(name).exists();
	}

	public Enumeration<String> entries() {
		List<String> names = new ArrayList<String>();
		listFiles(directory, "", names);
		return Collections.enumeration(names);
	}

	private static void listFiles(File dir, String prefix, List<String> names) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				listFiles(file, prefix + file.getName() + "/", names);
			} else {
				names.add(prefix + file.getName());
			}
		}
	}

	/**
	 * A file entry opens as a jar archive; any other name gives the directory archive at that
	 * path, which need not exist yet.
	 */
	public AbstractArchive getEmbeddedArchive(String name) throws IOException {
		File file = getFile(name);
		if (file.isFile()) {
			return new InputJarArchive(file);
		}
		return new FileArchive(file);
	}

	/**
	 * With extracted set, the directory into which the named embedded jar is (or is to be)
	 * extracted: its friendly file name beside it, created when missing.
	 */
	public AbstractArchive getEmbeddedArchive(String name, boolean extracted) throws IOException {
		if (!extracted) {
			return getEmbeddedArchive(name);
		}
		return FileArchiveFactory.createArchiveStatic(getFile(FileUtils.makeFriendlyFileName(name)).getPath());
	}

	public InputJarArchive getEmbeddedJarArchive(String name) throws IOException {
		return JarArchiveFactory.openArchiveStatic(getFile(name));
	}

	/**
	 * The directory holding this one.
	 */
	public FileArchive getParentArchive() throws IOException {
		File parent = directory.getParentFile();
		if (parent == null) {
			throw new IOException(directory + " has no parent directory");
		}
		return FileArchiveFactory.openArchiveStatic(parent);
	}

	public URL getEntryURL(String name) throws IOException {
		File file = getFile(name);
		return file.exists() ? file.toURI().toURL() : null;
	}

	/**
	 * Deletes the named file or directory tree; true when it is gone.
	 */
	public boolean deleteEntry(String name) throws IOException {
		return FileUtils.deleteDirectoryRecursively(getFile(name)).isEmpty();
	}

	/**
	 * Packs the files of this directory into the jar entry of the given name of the target
	 * archive; META-INF/MANIFEST.MF becomes the jar's manifest.
	 */
	public void jarArchive(AbstractArchive target, String name) throws IOException {
		File manifestFile = getFile(JarFile.MANIFEST_NAME);
		OutputStream os = target.addEntry(name);
		JarOutputStream out = null;
		try {
			if (manifestFile.isFile()) {
				InputStream is = new FileInputStream(manifestFile);
				try {
					out = new JarOutputStream(os, new Manifest(is));
				} finally {
					is.close();
				}
			} else {
				out = new JarOutputStream(os);
			}
		} finally {
			if (out == null) {
				os.close();
			}
		}
		try {
			for (Enumeration<String> e = entries(); e.hasMoreElements();) {
				String entry = e.nextElement();
				if (entry.equalsIgnoreCase(JarFile.MANIFEST_NAME)) {
					continue;
				}
				InputStream is = getEntry(entry);
				try {
					ArchiveHelper.copy(is, entry, out);
				} finally {
					is.close();
				}
			}
		} finally {
			out.close();
		}
	}

	public boolean exists() {
		return directory.isDirectory();
	}

	public boolean delete() {
		try {
			return FileUtils.deleteDirectoryRecursively(directory).isEmpty();
		} catch (IOException e) {
			return false;
		}
	}

	public void close() throws IOException {
		// a directory holds nothing open
	}
}
