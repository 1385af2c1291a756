/*
 * Loads the product name and version strings once from the jeusversion.properties classpath
 * resource and serves them through static getters. Any failure, such as a missing resource or
 * required key, is printed to standard error and leaves the remaining fields at their initial
 * values, so class initialization itself does not fail.
 */
package jeus.util;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

public class JeusVersion {
	private static final String VERSION_RESOURCE = "jeusversion.properties"; 

	private static String productName = "JEUS";
	private static String productVersion = "unknown";
	private static String majorVersion = "unknown";
	private static String fullVersion = "unknown";
	private static String buildVersion = "unknown";
	
	static {
		try {
			URL url = JeusVersion.class.getClassLoader().getResource(VERSION_RESOURCE);
			if (url == null) {
				throw new FileNotFoundException("Could not find " + VERSION_RESOURCE + " resource");
			}
			InputStream is = url.openStream();
			try {
				Properties p = new Properties();
				p.load(is);
				String name = p.getProperty("product.name");
				if (name == null) { 
					throw new Exception("there is not product.name property"); 
				}
				// productName and majorVersion are stored before the later keys are checked, so a
				// missing fix version or build number keeps them while the composite strings stay
				// unknown.
				productName = name;

				String major = p.getProperty("product.major.version");
				if (major == null) { 
					throw new Exception("there is not product.major.version property");
				}
				majorVersion = major;
				
				String fixVersion = p.getProperty("product.fix.version");
				if (fixVersion == null) {
					throw new Exception("there is not product.fix.version property");
				}
				
				String buildNumber = p.getProperty("build.number");
				if (buildNumber == null) {
					throw new Exception("there is not build.number property");
				}
				
				// With product.name JEUS, major 8, fix 2 and build 123, this gives JEUS 8 (Fix#2),
				// then b123, then 8.0.2-b123.
				productVersion = productName + " " + majorVersion + " (Fix#" + fixVersion + ")";
				buildVersion = "b" + buildNumber; 
				fullVersion = majorVersion + ".0." + fixVersion + "-" + buildVersion;
			} finally {
				if (is != null) {
					is.close();
				}
			}
		} catch (Throwable t) {
			System.err.println("[ERROR] Could not read " + VERSION_RESOURCE + " - " + t);
		}
	}

	public static String getProductName() {
		return productName;
	}

	public static String getVersion() {
		return productVersion;
	}

	public static String getMajorVersion() {
		return majorVersion;
	}

	public static String getFullVersion() {
		return fullVersion;
	}

	public static String getBuildVersion() {
		return buildVersion;
	}

	private JeusVersion() { }
}
