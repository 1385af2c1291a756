/*
 * Points the base class at the resource adapter's runtime descriptor entry under META-INF with the
 * jeusDD binding package, and builds a new connector descriptor from the factory, passing it
 * through postUnmarshal before returning it.
 */
package jeus.deploy.io.runtime;

import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;

/**
 * META-INF/jeus-connector-dd.xml of a resource adapter module.
 */
public class ConnectorRuntimeDDFile extends ConfigurationDeploymentDescriptorFile {
	public ConnectorRuntimeDDFile() {
		super("jeus.xml.binding.jeusDD", DescriptorConstants.META_INF, DescriptorConstants.RAR_DD_FILE_ENTRY);
	}

	@Override
	public Object newDeploymentDescriptor() {
		Object descriptor = jeusDDObjectFactory.createJeusConnectorDdType();
		postUnmarshal(descriptor);
		return descriptor;
	}
}
