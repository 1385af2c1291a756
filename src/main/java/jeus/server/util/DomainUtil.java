package jeus.server.util;

import java.io.File;

/**
 * Helpers about domain directories.
 */
public class DomainUtil {
	/**
	 * A domain directory holds config/domain.xml.
	 */
	public static boolean isDomainDir(File dir) {
		return new File(dir, "config" + File.separator + "domain.xml").isFile();
	}
}
