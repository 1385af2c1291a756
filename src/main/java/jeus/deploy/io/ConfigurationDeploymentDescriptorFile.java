package jeus.deploy.io;

import javax.xml.bind.JAXBException;

import jeus.service.descriptor.DescriptorFile;

/**
 * A runtime descriptor of the server's own (jeus-*-dd.xml), bound to the jeus.xml.binding.jeusDD
 * classes and checked against jeus.xsd.
 */
public abstract class ConfigurationDeploymentDescriptorFile extends DescriptorFile {
	public static final String xsdFileName = "jeus.xsd";

	protected ConfigurationDeploymentDescriptorFile(String contextPackageName, String descriptorDirectory,
			String descriptorFileName) {
		super(contextPackageName, descriptorDirectory, descriptorFileName);
	}

	@Override
	protected String getSchemaFileName() {
		return xsdFileName;
	}

	/**
	 * An empty descriptor, taken when a module has no file of its own.
	 */
	public abstract Object newDeploymentDescriptor() throws JAXBException;
}
