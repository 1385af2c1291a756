package jeus.deploy.io.runtime;

import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.deploy.io.DescriptorConstants;

/**
 * jeus-ejb-dd.xml of an EJB module (under META-INF, or WEB-INF inside a web module).
 */
public class EjbRuntimeDDFile extends ConfigurationDeploymentDescriptorFile {
	public EjbRuntimeDDFile() {
		this(DescriptorConstants.META_INF);
	}

	public EjbRuntimeDDFile(String descriptorDirectory) {
		super("jeus.xml.binding.jeusDD", descriptorDirectory, DescriptorConstants.EJB_DD_ENTRY);
	}

	@Override
	public Object newDeploymentDescriptor() {
		Object descriptor = jeusDDObjectFactory.createJeusEjbDdType();
		postUnmarshal(descriptor);
		return descriptor;
	}
}
