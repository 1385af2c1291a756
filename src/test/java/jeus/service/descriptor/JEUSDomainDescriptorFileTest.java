/*
 * Tests reading and writing domain.xml through JEUSDomainDescriptorFile, and binding other sample
 * descriptors with JAXB. domainFile writes the given XML as domain.xml into a temporary directory
 * for each test and opens a descriptor file on it. The tests cover a round trip of the sample
 * domain with defaults filled in, rejection of a file that breaks the schema, and unmarshalling of
 * nodes, security and standard Java EE descriptors.
 */
package jeus.service.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jeus.util.XmlUtils;
import jeus.util.file.ConfigFile;
import jeus.xml.binding.JeusJAXBException;
import jeus.xml.binding.jeusDD.AccountsType;
import jeus.xml.binding.jeusDD.DomainType;
import jeus.xml.binding.jeusDD.ListenerType;
import jeus.xml.binding.jeusDD.NodesType;
import jeus.xml.binding.jeusDD.ServerType;

class JEUSDomainDescriptorFileTest {
    /**
     * The path is relative, so it resolves only when tests run from the project root.
     */
    private static final Path SAMPLE = Paths.get("src", "main", "home", "domains");

    @TempDir
    File config;

    private JEUSDomainDescriptorFile domainFile(String xml) throws Exception {
        Files.write(new File(config, "domain.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return new JEUSDomainDescriptorFile(new ConfigFile(config.getPath(), true));
    }

    @Test
    void sampleDomainLoadsWithDefaultsAndIsWrittenBackUnchanged() throws Exception {
        JEUSDomainDescriptorFile file = domainFile(new String(
                Files.readAllBytes(SAMPLE.resolve("domain1/config/domain.xml")), StandardCharsets.UTF_8));
        DomainType domain = (DomainType) file.getConfigDescriptor(null);
        // Passing the earlier model back returns that same object when the file has not changed.
        assertSame(domain, file.getConfigDescriptor(domain), "an unchanged file hands back the same object");

        ServerType server1 = domain.getServers().getServer().get(1);
        assertEquals("server1", server1.getName());
        ListenerType listener = server1.getListeners().getListener().get(0);
        // The port is cleared first, so fillDefault has a gap to fill, and it fills 9736.
        listener.setListenPort(null);
        XmlUtils.fillDefault(domain);
        assertEquals(9736, listener.getListenPort().intValue());
        assertFalse(domain.getEnableWebadmin());

        // The clone must equal the original; it is then written out and loaded from scratch, so
        // the assertion proves that marshalling preserves the filled-in defaults.
        DomainType copy = domain.cloneDomainType();
        assertEquals(domain, copy);
        file.marshalConfigDescriptor(copy);
        assertEquals(domain, new JEUSDomainDescriptorFile(new ConfigFile(config.getPath(), true)).getConfigDescriptor(null));
    }

    @Test
    void domainXmlThatBreaksTheSchemaIsRefused() throws Exception {
        JEUSDomainDescriptorFile file = domainFile("<domain xmlns=\"http://www.vendor.example/xml/ns/jeus\">"
                + "<id>one</id><admin-server-name>a</admin-server-name></domain>");
        // Loading such a file throws JeusJAXBException instead of returning a partial model.
        assertThrows(JeusJAXBException.class, () -> file.getConfigDescriptor(null));
    }

    @Test
    void sampleNodesSecurityFilesAndStandardDescriptorsBind() throws Exception {
        // A single unmarshaller, validated against jeus.xsd from the classpath, binds nodes.xml,
        // accounts.xml and policies.xml.
        Unmarshaller nodes = JAXBContext.newInstance("jeus.xml.binding.jeusDD").createUnmarshaller();
        nodes.setSchema(SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
                .newSchema(getClass().getClassLoader().getResource("schema/jeus.xsd")));
        NodesType nodesType = ((JAXBElement<NodesType>) nodes.unmarshal(SAMPLE.resolve("nodes.xml").toFile())).getValue();
        assertEquals("node1", nodesType.getNode().get(0).getName());
        Path security = SAMPLE.resolve("domain1/config/security/SYSTEM_DOMAIN");
        AccountsType accounts = ((JAXBElement<AccountsType>) nodes.unmarshal(security.resolve("accounts.xml").toFile())).getValue();
        assertEquals("administrator", accounts.getUser().get(0).getName());
        // The policies file is only checked to bind to a JAXBElement; its contents are not
        // inspected.
        assertTrue(nodes.unmarshal(security.resolve("policies.xml").toFile()) instanceof JAXBElement);

        Unmarshaller j2ee = JAXBContext.newInstance("jeus.xml.binding.j2ee").createUnmarshaller();
        String ns = "xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"6\"";
        // replace("6", "3.1") changes only the version, because the namespace string contains no
        // 6, so ejb-jar gets version 3.1 and application keeps version 6.
        Object ejbJar = j2ee.unmarshal(new StreamSource(new java.io.StringReader("<ejb-jar " + ns.replace("6", "3.1")
                + "><enterprise-beans><session><ejb-name>Hello</ejb-name></session></enterprise-beans></ejb-jar>")));
        assertTrue(((JAXBElement<?>) ejbJar).getValue() instanceof jeus.xml.binding.j2ee.EjbJarType);
        Object application = j2ee.unmarshal(new StreamSource(new java.io.StringReader("<application " + ns
                + "><module><ejb>hello.jar</ejb></module></application>")));
        assertEquals(1, ((jeus.xml.binding.j2ee.ApplicationType) ((JAXBElement<?>) application).getValue()).getModule().size());
    }
}
