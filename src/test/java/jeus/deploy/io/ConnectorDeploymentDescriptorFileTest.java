/*
 * Parses a resource-adapter descriptor declared with the Connector 1.0 DTD and checks that it is
 * read as version 1.6. In the 1.6 form, the 1.0 flat resourceadapter elements sit in an outbound
 * resource adapter with one connection definition.
 */
package jeus.deploy.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jeus.xml.binding.j2ee.ConnectionDefinitionType;
import jeus.xml.binding.j2ee.ConnectorType;
import jeus.xml.binding.j2ee.OutboundResourceadapterType;

class ConnectorDeploymentDescriptorFileTest {
    /**
     * In the 1.0 layout, the factory and connection classes, the transaction support, the config
     * property and the authentication mechanism all sit directly under resourceadapter, and the
     * adapter's own version is a top-level version element.
     */
    private static final String RA_1_0 = "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE connector PUBLIC \"-//Sun Microsystems, Inc.//DTD Connector 1.0//EN\" \"http://java.sun.com/dtd/connector_1_0.dtd\">\n"
            + "<connector><display-name>Legacy</display-name><vendor-name>Vendor</vendor-name>"
            + "<spec-version>1.0</spec-version><eis-type>JDBC</eis-type><version>2.1</version>"
            + "<resourceadapter><managedconnectionfactory-class>a.Mcf</managedconnectionfactory-class>"
            + "<connectionfactory-interface>javax.sql.DataSource</connectionfactory-interface>"
            + "<connectionfactory-impl-class>a.Cf</connectionfactory-impl-class>"
            + "<connection-interface>java.sql.Connection</connection-interface>"
            + "<connection-impl-class>a.Con</connection-impl-class>"
            + "<transaction-support>LocalTransaction</transaction-support>"
            + "<config-property><config-property-name>URL</config-property-name>"
            + "<config-property-type>java.lang.String</config-property-type></config-property>"
            + "<authentication-mechanism><authentication-mechanism-type>BasicPassword</authentication-mechanism-type>"
            + "<credential-interface>javax.resource.spi.security.PasswordCredential</credential-interface></authentication-mechanism>"
            + "<reauthentication-support>false</reauthentication-support></resourceadapter></connector>";

    @Test
    void aConnector10DescriptorIsReadAsConnector16() throws Exception {
        ConnectorType connector = (ConnectorType) new ConnectorDeploymentDescriptorFile()
                .getDeploymentDescriptor(new ByteArrayInputStream(RA_1_0.getBytes(StandardCharsets.UTF_8)));
        // The result reports "1.6" although the document's spec-version says 1.0.
        assertEquals("1.6", connector.getVersion());
        // The 1.0 version element, 2.1, becomes the resource-adapter version.
        assertEquals("2.1", connector.getResourceadapterVersion().getValue());
        OutboundResourceadapterType outbound = connector.getResourceadapter().getOutboundResourceadapter();
        // Transaction support and the authentication mechanism move to the outbound adapter.
        assertEquals("LocalTransaction", outbound.getTransactionSupport().getValue());
        assertEquals("BasicPassword", outbound.getAuthenticationMechanism().get(0).getAuthenticationMechanismType().getValue());
        // The factory and connection classes and the config property move into the first
        // connection definition.
        ConnectionDefinitionType definition = outbound.getConnectionDefinition().get(0);
        assertEquals("a.Mcf", definition.getManagedconnectionfactoryClass().getValue());
        assertEquals("a.Con", definition.getConnectionImplClass().getValue());
        assertEquals("URL", definition.getConfigProperty().get(0).getConfigPropertyName().getValue());
    }
}
