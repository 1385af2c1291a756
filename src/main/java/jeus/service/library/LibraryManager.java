package jeus.service.library;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.server.JeusEnvironment;
import jeus.util.logging.JeusLogger;

/**
 * The shared libraries of the server: each jar file or directory in the shared library
 * directory (lib/shared) is one. Its manifest names it (Extension-Name, else the file name
 * without extension) and gives its versions (Specification-Version, Implementation-Version);
 * its class path is the library itself followed by the entries of the manifest's Class-Path.
 */
public class LibraryManager {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.deploy");
	private static final LibraryManager instance = new LibraryManager();

	private volatile List<Library> libraries = Collections.emptyList();

	public static LibraryManager getInstance() {
		return instance;
	}

	/**
	 * Reads the shared library directory again. A file that cannot be read as an archive is
	 * not a library.
	 */
	public synchronized void refresh() {
		List<Library> found = new ArrayList<Library>();
		File[] files = new File(JeusEnvironment.currentServerContext().getSharedLibDirPath()).listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory() || file.getName().endsWith(".jar")) {
					try {
						found.add(new Library(file));
					} catch (IOException e) {
						logger.log(Level.FINE, "not a shared library: " + file, e);
					}
				}
			}
		}
		libraries = found;
	}

	/**
	 * The class path of the library the reference names. Of the libraries of that name whose
	 * specification version is at least the wanted one and whose implementation version is the
	 * wanted one, the one with the highest specification version is taken.
	 */
	public List<ClassPathEntry> getClassPathEntries(LibraryRef ref) throws LibraryNotFoundException {
		Library best = null;
		for (Library library : libraries) {
			if (library.name.equals(ref.getLibraryName())
					&& compareVersions(library.specificationVersion, ref.getSpecificationVersion()) >= 0
					&& (ref.getImplementationVersion() == null
							|| ref.getImplementationVersion().equals(library.implementationVersion))
					&& (best == null || compareVersions(library.specificationVersion, best.specificationVersion) > 0)) {
				best = library;
			}
		}
		if (best == null) {
			throw new LibraryNotFoundException("no shared library " + ref);
		}
		return best.classPath;
	}

	/**
	 * Compares dotted versions part by part, numerically where both parts are numbers; a
	 * missing version is the lowest.
	 */
	static int compareVersions(String a, String b) {
		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			String p = i < x.length ? x[i] : "0";
			String q = i < y.length ? y[i] : "0";
			int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	private static class Library {
		final String name;
		final String specificationVersion;
		final String implementationVersion;
		final List<ClassPathEntry> classPath = new ArrayList<ClassPathEntry>();

		Library(File file) throws IOException {
			AbstractArchive archive = ArchiveHelper.openArchive(file.getPath());
			if (archive == null) {
				throw new IOException("cannot open archive: " + file);
			}
			Manifest manifest;
			try {
				manifest = archive.getManifest();
			} finally {
				archive.close();
			}
			Attributes attributes = manifest == null ? new Attributes() : manifest.getMainAttributes();
			String extensionName = attributes.getValue(Attributes.Name.EXTENSION_NAME);
			name = extensionName != null ? extensionName : file.getName().replaceFirst("\\.jar$", "");
			specificationVersion = attributes.getValue(Attributes.Name.SPECIFICATION_VERSION);
			implementationVersion = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
			classPath.add(new ClassPathEntry(file.getPath()));
			String manifestClassPath = attributes.getValue(Attributes.Name.CLASS_PATH);
			if (manifestClassPath != null) {
				for (String entry : manifestClassPath.trim().split("\\s+")) {
					classPath.add(new ClassPathEntry(new File(file.getParentFile(), entry).getPath()));
				}
			}
		}
	}
}
