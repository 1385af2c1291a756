package jeus.ejb.embeddable;

import java.io.File;

import jeus.util.RuntimeContext;

/**
 * The working directories of an embeddable EJB container: a directory under the current
 * directory that holds the transaction log and the extracted modules.
 */
class EJBEmbedRuntimeContext {
	private final File home;

	EJBEmbedRuntimeContext(String dirName) {
		home = new File(System.getProperty("user.dir"), dirName);
	}

	String getTmlogDirPath() {
		return makeDir(RuntimeContext.DIR_TMLOG);
	}

	String getDeployedDirPath() {
		return makeDir(RuntimeContext.DIR_DEPLOYED);
	}

	private String makeDir(String name) {
		File dir = new File(home, name);
		dir.mkdirs();
		return dir.getPath();
	}
}
