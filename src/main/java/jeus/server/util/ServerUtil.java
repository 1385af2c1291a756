/*
 * Resolves configuration-style file names to absolute file-system paths for the running server.
 * getDasDependentPath checks for a colon: names without one are either absolute or taken relative
 * to the JEUS home, and names starting with one of the prefix constants are mapped onto the JEUS
 * home or a directory of the current domain, with '/' turned into the platform separator. The JEUS
 * home is read once when the class loads; domain directories are looked up on every call.
 */
package jeus.server.util;

import java.io.File;

import jeus.server.JeusEnvironment;

public class ServerUtil {
	private static final String fs = System.getProperty("file.separator");

	/**
	 * Held as a char so String.replace(char, char) can swap every '/' in one pass.
	 */
	private static final char fsc = fs.charAt(0);

	public static final String JEUS = "jeus:/";

	public static final String CONFIG = "config:/";

	public static final String APP_HOME = "apphome:/";

	public static final String SERVER_LIB = "serverlib:/";

	public static final String TEMP = "temp:/";

	public static final String PATCH = "patch:/";

	public static final String ABS = "abs:/";

	public static final String DEPLOYMENT_PLAN = "deploymentplan:/";

	/**
	 * Read during class initialisation, so the server context must exist before this class is
	 * first used, and later changes to the home are not seen.
	 */
	private static String jeusHome = JeusEnvironment.currentServerContext().getJeusHome();

	// resolves a path that may start with one of the prefixes above
	public static String getDasDependentPath(String fileName) {
		// Only the first colon matters. A name with a colon but no known prefix, such as the drive
		// path "C:/x", falls through every branch and comes back unchanged.
		int idx = fileName.indexOf(":");
		if (idx == -1) {
			File file = new File(fileName);
			if (file.isAbsolute()) {
				return fileName;
			}
			// support "/" format for separator
			return jeusHome + fsc + fileName.replace('/', fsc);
		}

		if (fileName.startsWith(JEUS)) {
			// Cutting after the colon keeps the leading slash, so "jeus:/bin/x" gives "/bin/x",
			// appended directly to the home.
			fileName = fileName.substring(idx + 1);
			return jeusHome + fileName.replace('/', fsc);
		} else if (fileName.startsWith(CONFIG)) {
			String configHome = JeusEnvironment.currentDomain().getConfigDirPath();

			// The bare prefix "config:/" maps to the directory itself rather than to a path with a
			// trailing separator.
			if (fileName.length() == CONFIG.length()) {
				return configHome;
			}

			// Length minus one keeps the slash: "config:/a.xml" yields "/a.xml".
			fileName = fileName.substring(CONFIG.length() - 1);
			return configHome + fileName.replace('/', fsc);
		} else if (fileName.startsWith(APP_HOME)) {
			String appHome = JeusEnvironment.currentDomain().getAppDirPath();

			if (fileName.length() == APP_HOME.length()) {
				return appHome;
			}

			fileName = fileName.substring(APP_HOME.length() - 1);
			return appHome + fileName.replace('/', fsc);
		} else if (fileName.startsWith(SERVER_LIB)) {
			String serverLib = JeusEnvironment.currentDomain().getLibDirPath();

			if (fileName.length() == SERVER_LIB.length()) {
				return serverLib;
			}

			fileName = fileName.substring(SERVER_LIB.length() - 1);
			return serverLib + fileName.replace('/', fsc);
		} else if (fileName.startsWith(TEMP)) {
			String uploadHome = JeusEnvironment.currentDomain().getUploadDirPath();

			if (fileName.length() == TEMP.length()) {
				return uploadHome;
			}

			fileName = fileName.substring(TEMP.length() - 1);
			return uploadHome + fileName.replace('/', fsc);
		} else if (fileName.startsWith(PATCH)) {
			String patchHome = JeusEnvironment.currentDomain().getPatchLibDirPath();
			if (fileName.length() == PATCH.length()) {
				return patchHome;
			}

			fileName = fileName.substring(PATCH.length() - 1);
			return patchHome + fileName.replace('/', fsc);
		} else if (fileName.startsWith(DEPLOYMENT_PLAN)) {
			String deploymentPlanHome = JeusEnvironment.currentDomain().getDeploymentPlanDirPath();

			if (fileName.length() == DEPLOYMENT_PLAN.length()) {
				return deploymentPlanHome;
			}
			fileName = fileName.substring(DEPLOYMENT_PLAN.length() -1);

			return deploymentPlanHome + fileName.replace('/', fsc);
		} else if (fileName.startsWith(ABS)) {
			// Cut after the first colon: "abs:/opt/a" gives "/opt/a", returned with separators
			// converted and no base directory.
			String subName = fileName.substring(idx + 1);

			return subName.replace('/', fsc);
		}

		return fileName;
	}

}
