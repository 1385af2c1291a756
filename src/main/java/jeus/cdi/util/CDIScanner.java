package jeus.cdi.util;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Enumeration;
import java.util.List;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.FileArchiveFactory;
import jeus.deploy.archivist.JarArchiveFactory;
import jeus.deploy.ValidationException;

/**
 * Finds the explicit CDI bean archives of an EAR, or of an EJB module deployed alone: the EJB
 * modules that hold META-INF/beans.xml.
 */
public class CDIScanner {
	private static final String BEANS_XML = "META-INF/beans.xml";

	/**
	 * @return the bean archives with their classes, or null when the EAR has none
	 */
	public static CDIArchiveInfo scanEar(AbstractArchive ear, ClassLoader loader, List<URI> ejbArchiveURIs)
			throws ValidationException {
		CDIArchiveInfo info = null;
		for (URI uri : ejbArchiveURIs) {
			File file = new File(uri);
			try {
				AbstractArchive archive = file.isDirectory() ? FileArchiveFactory.openArchiveStatic(file)
						: JarArchiveFactory.openArchiveStatic(file);
				try {
					if (!archive.contains(BEANS_XML)) {
						continue;
					}
					if (info == null) {
						info = new CDIArchiveInfo();
					}
					info.getBeansXmls().add(archive.getEntryURL(BEANS_XML));
					for (Enumeration<String> e = archive.entries(); e.hasMoreElements();) {
						String name = e.nextElement();
						if (name.endsWith(".class")) {
							String className = name.substring(0, name.length() - 6).replace('/', '.');
							info.getBeanClasses().add(loader.loadClass(className));
						}
					}
				} finally {
					archive.close();
				}
			} catch (IOException e) {
				throw new ValidationException("Scanning " + uri + " in " + ear.getArchiveUri() + " for CDI beans failed.", e, null, null);
			} catch (ClassNotFoundException e) {
				throw new ValidationException("A class of the CDI bean archive " + uri + " cannot be loaded.", e, null, null);
			}
		}
		return info;
	}
}
