package jeus.deploy.deployer.description;

import jeus.deploy.deployer.EARDeployer;

/**
 * Where a module deployer finds its module: the EAR deployer it belongs to (null for a standalone
 * module), the module's URI in the EAR (or the file name of a standalone module), its module name,
 * and whether it is an exploded directory.
 */
public class ModuleDeploymentDescription {
	private EARDeployer earDeployer;
	private String moduleUri;
	private String moduleName;
	private boolean directoryMode;

	public EARDeployer getEARDeployer() {
		return earDeployer;
	}

	public void setEARDeployer(EARDeployer earDeployer) {
		this.earDeployer = earDeployer;
	}

	public String getModuleUri() {
		return moduleUri;
	}

	public void setModuleUri(String moduleUri) {
		this.moduleUri = moduleUri;
	}

	public String getModuleName() {
		return moduleName;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	public boolean isDirectoryMode() {
		return directoryMode;
	}

	public void setDirectoryMode(boolean directoryMode) {
		this.directoryMode = directoryMode;
	}
}
