package jeus.deploy.io.runtime;

import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;

/**
 * jeus-web-dd.xml of a web module, read as its context.
 */
public class WebRuntimeDDFile extends ConfigurationDeploymentDescriptorFile {
	/**
	 * The file is looked up in the given directory of the module, WEB-INF when null.
	 */
	public WebRuntimeDDFile(String descriptorDirectory) {
		super("jeus.xml.binding.jeusDD", descriptorDirectory == null ? DescriptorConstants.WEB_INF : descriptorDirectory,
				DescriptorConstants.WEB_DD_FILE_ENTRY);
	}

	@Override
	public Object newDeploymentDescriptor() {
		Object descriptor = jeusDDObjectFactory.createContextType();
		postUnmarshal(descriptor);
		return descriptor;
	}
}
