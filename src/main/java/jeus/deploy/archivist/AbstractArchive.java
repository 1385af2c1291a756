package jeus.deploy.archivist;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * An application or configuration archive whose entries are named by '/'-separated paths.
 * Besides its entries it carries what a class loader needs to define classes from it: a code
 * source, the permissions granted to that code and the protection domain made from them.
 */
public abstract class AbstractArchive {
	public static final AbstractArchive[] nullArray = new AbstractArchive[0];

	private final Permissions permissions = new Permissions();
	private ProtectionDomain protectionDomain;
	private String classFtpArchiveName;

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

	/**
	 * Whether the archive holds the named file or directory.
	 */
	public abstract boolean contains(String name) throws IOException;

	/**
	 * The names of all files of the archive (directories are not listed), relative to its root.
	 */
	public abstract Enumeration<String> entries();

	/**
	 * The archive held in the named entry: a jar file gives an InputJarArchive, a directory a
	 * FileArchive.
	 */
	public abstract AbstractArchive getEmbeddedArchive(String name) throws IOException;

	/**
	 * A URL to read the named entry from, or null when the archive has no such entry.
	 */
	public abstract URL getEntryURL(String name) throws IOException;

	public abstract boolean exists();

	/**
	 * Removes the archive from the file system; true when it is gone.
	 */
	public abstract boolean delete();

	public abstract void close() throws IOException;

	/**
	 * A URL for the named entry whose connections go through the given handler. Only a jar
	 * archive uses the handler; the others give their own entry URL.
	 */
	public URL getEntryURL(String name, URLStreamHandler handler) throws IOException {
		return getEntryURL(name);
	}

	/**
	 * The archive's META-INF/MANIFEST.MF, or null when it has none.
	 */
	public Manifest getManifest() throws IOException {
		InputStream is = getEntry(JarFile.MANIFEST_NAME);
		if (is == null) {
			return null;
		}
		try {
			return new Manifest(is);
		} finally {
			is.close();
		}
	}

	public URI getArchiveURI() {
		return new File(getArchiveUri()).toURI();
	}

	public URL getArchiveUrl() {
		try {
			return getArchiveURI().toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(getArchiveUri(), e);
		}
	}

	public CodeSource getCodeSource() {
		return new CodeSource(getArchiveUrl(), (Certificate[]) null);
	}

	/**
	 * Grants the given permissions to the code of this archive. This must happen before a class
	 * loader makes the archive's protection domain, which freezes the permissions.
	 */
	public void addPermissions(PermissionCollection collection) {
		for (Enumeration<Permission> e = collection.elements(); e.hasMoreElements();) {
			permissions.add(e.nextElement());
		}
	}

	public PermissionCollection getPermissionCollection() {
		return permissions;
	}

	public ProtectionDomain getProtectionDomain() {
		return protectionDomain;
	}

	public void setProtectionDomain(ProtectionDomain protectionDomain) {
		this.protectionDomain = protectionDomain;
	}

	/**
	 * Names the jar (without extension) under which the class FTP service hands this archive's
	 * classes to remote clients.
	 */
	public void setClassFtpArchiveName(String classFtpArchiveName) {
		this.classFtpArchiveName = classFtpArchiveName;
	}

	/**
	 * The path, below the class FTP root, of this archive for the given generation of its class
	 * loader: "&lt;count&gt;/&lt;name&gt;.jar" when a class FTP archive name is set, otherwise
	 * "&lt;count&gt;/" followed by the archive path.
	 */
	public String getClassFtpUri(int count) {
		if (classFtpArchiveName != null) {
			return count + "/" + classFtpArchiveName + ".jar";
		}
		return count + "/" + getArchiveUri();
	}

	/**
	 * Two archives are equal when they are of the same kind and have the same path.
	 */
	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((AbstractArchive) o).getArchiveUri().equals(getArchiveUri());
	}

	@Override
	public int hashCode() {
		return getArchiveUri().hashCode();
	}

	@Override
	public String toString() {
		return getArchiveUri();
	}
}
