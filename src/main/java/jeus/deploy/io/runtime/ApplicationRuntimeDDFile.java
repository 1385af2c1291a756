/*
 * Binds the runtime application descriptor to the jeusDD JAXB types and validates it against
 * jeus-application.xsd. Marshalling works on a cloned descriptor. A newly created descriptor goes
 * through the same postUnmarshal step as one read from a file, so both start out alike.
 */
package jeus.deploy.io.runtime;

import javax.xml.bind.JAXBException;

import jeus.deploy.io.ConfigurationDeploymentDescriptorFile;
import jeus.xml.binding.jeusDD.ApplicationType;

public class ApplicationRuntimeDDFile extends ConfigurationDeploymentDescriptorFile {
	public static final String packageName = "jeus.xml.binding.jeusDD";
	public static final String xsdFileName = "jeus-application.xsd";
	public static final String rootElement = "application";
	
	@Override
	protected String getSchemaFileName() {
		return xsdFileName;
	}
	
	public ApplicationRuntimeDDFile() {
		// The package name selects the JAXB binding, and the descriptor is looked up as
		// jeus-application-dd.xml under META-INF in the archive.
		super(packageName, "META-INF", "jeus-application-dd.xml");
	}
	
	@Override
	public Object preMarshal(Object obj) throws JAXBException {
		ApplicationType application = (ApplicationType) obj;
		
		// Marshal a copy so the original descriptor is left untouched
		application = (ApplicationType) application.cloneType();
		return application;
	}
	
	@Override
	public Object newDeploymentDescriptor() throws JAXBException {
		ApplicationType application = jeusDDObjectFactory.createApplicationType();
		postUnmarshal(application);
		return application;
	}
}
