package jeus.deploy.io;

/**
 * ejb-jar.xml of an EJB module (under META-INF, or WEB-INF inside a web module), read as EJB 3.1.
 */
public class EjbDeploymentDescriptorFile extends DeploymentDescriptorFile {
	public static final String xsdFileName = "ejb-jar_3_1.xsd";

	public EjbDeploymentDescriptorFile() {
		this(DescriptorConstants.META_INF);
	}

	public EjbDeploymentDescriptorFile(String descriptorDirectory) {
		super("jeus.xml.binding.j2ee", descriptorDirectory, DescriptorConstants.EJB_JAR_ENTRY, "3.1", xsdFileName,
				"<ejb-jar");
	}

	@Override
	protected String getSchemaFileName() {
		return xsdFileName;
	}
}
