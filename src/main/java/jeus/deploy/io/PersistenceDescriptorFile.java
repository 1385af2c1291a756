package jeus.deploy.io;

/**
 * META-INF/persistence.xml of a persistence unit root, read as JPA 2.0.
 */
public class PersistenceDescriptorFile extends DeploymentDescriptorFile {
	public static final String xsdFileName = "persistence_2_0.xsd";

	public PersistenceDescriptorFile() {
		super("jeus.xml.binding.j2ee", DescriptorConstants.META_INF, "persistence.xml");
	}

	@Override
	protected String getSchemaFileName() {
		return xsdFileName;
	}
}
