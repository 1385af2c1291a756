/*
 * Points the base class at the application client's runtime descriptor entry under META-INF with
 * the jeusDD binding package, and builds a new client descriptor from the factory, passing it
 * through postUnmarshal before returning it.
 */
package jeus.deploy.io.runtime;

import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;

/**
 * META-INF/jeus-client-dd.xml of an application client module.
 */
public class AppClientRuntimeDDFile extends ConfigurationDeploymentDescriptorFile {
	public AppClientRuntimeDDFile() {
		super("jeus.xml.binding.jeusDD", DescriptorConstants.META_INF, DescriptorConstants.APP_CLIENT_DD_FILE_ENTRY);
	}

	@Override
	public Object newDeploymentDescriptor() {
		Object descriptor = jeusDDObjectFactory.createJeusClientDdType();
		postUnmarshal(descriptor);
		return descriptor;
	}
}
