/*
 * Binds an EAR's application descriptor through the jeus.xml.binding.j2ee classes, and writes one
 * back into an archive.
 */
package jeus.deploy.io;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import org.xml.sax.SAXException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.xml.binding.ObjectFactoryHelper;
import jeus.xml.binding.j2ee.ApplicationType;

/**
 * META-INF/application.xml of an EAR, read as a Java EE 6 application.
 */
public class ApplicationDeploymentDescriptorFile extends DeploymentDescriptorFile {
	public static final String xsdFileName = "application_6.xsd";

	public ApplicationDeploymentDescriptorFile() {
		super("jeus.xml.binding.j2ee", DescriptorConstants.META_INF, DescriptorConstants.APPLICATION_JAR_ENTRY,
				"6", xsdFileName, "<application");
	}

	@Override
	protected String getSchemaFileName() {
		// Returns the same schema name the constructor passes to the base class, so both uses name
		// one file.
		return xsdFileName;
	}

	/**
	 * Writes the application descriptor into the archive.
	 */
	public void serializeDescriptor(Object descriptor, AbstractArchive archive)
			throws IOException, JAXBException, SAXException {
		// The descriptor must be an ApplicationType, or the cast throws ClassCastException. The
		// factory wraps it in its root element before marshalDescriptor writes it into the
		// archive.
		marshalDescriptor(ObjectFactoryHelper.getJ2EEObjectFactory().createApplication((ApplicationType) descriptor), archive);
	}
}
