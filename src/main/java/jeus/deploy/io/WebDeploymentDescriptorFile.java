/*
 * Supplies the base class with the binding package, WEB-INF directory, jar entry, version "3.0",
 * schema name and "<web-app" marker for a web module's web.xml.
 */
package jeus.deploy.io;

/**
 * WEB-INF/web.xml of a web module, read as Servlet 3.0.
 */
public class WebDeploymentDescriptorFile extends DeploymentDescriptorFile {
	public static final String xsdFileName = "web-app_3_0.xsd";

	public WebDeploymentDescriptorFile() {
		super("jeus.xml.binding.j2ee", DescriptorConstants.WEB_INF, DescriptorConstants.WEB_JAR_ENTRY, "3.0",
				xsdFileName, "<web-app");
	}

	@Override
	protected String getSchemaFileName() {
		return xsdFileName;
	}
}
