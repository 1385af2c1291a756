package jeus.deploy.io;

/**
 * META-INF/application-client.xml of a client module, read as a Java EE 6 application client.
 */
public class AppClientDeploymentDescriptorFile extends DeploymentDescriptorFile {
	public static final String xsdFileName = "application-client_6.xsd";

	public AppClientDeploymentDescriptorFile() {
		super("jeus.xml.binding.j2ee", DescriptorConstants.META_INF, DescriptorConstants.APP_CLIENT_JAR_ENTRY, "6",
				xsdFileName, "<application-client");
	}

	@Override
	protected String getSchemaFileName() {
		return xsdFileName;
	}
}
