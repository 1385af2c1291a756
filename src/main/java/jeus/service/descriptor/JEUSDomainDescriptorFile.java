package jeus.service.descriptor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.transform.stream.StreamSource;

import jeus.util.file.ConfigFile;
import jeus.xml.binding.jeusDD.DomainType;

/**
 * The domain's domain.xml, read and written through a ConfigFile ("config://domain.xml" unless
 * the ConfigFile names another path).
 */
public class JEUSDomainDescriptorFile extends DescriptorFile {
    public static final String DOMAIN_XML = "domain.xml";

    private final ConfigFile configFile;

    public JEUSDomainDescriptorFile(ConfigFile configFile) {
        super("jeus.xml.binding.jeusDD", null, DOMAIN_XML);
        if (configFile.getPath() == null) {
            configFile.setPath(ConfigFile.CONFIG_HOME + DOMAIN_XML);
        }
        this.configFile = configFile;
    }

    @Override
    protected String getSchemaFileName() {
        return "jeus.xsd";
    }

    @Override
    public String getDeploymentDescriptorPath() {
        return configFile.getPath();
    }

    /**
     * Reads domain.xml. When the file has not changed since the last read, the given previous
     * descriptor is handed back as it is; otherwise the file is parsed into a new DomainType.
     */
    public synchronized Object getConfigDescriptor(Object previous) throws JAXBException, IOException {
        boolean changed = configFile.readConfigFile();
        if (!changed && previous != null) {
            return previous;
        }
        return unmarshal(new StreamSource(new StringReader(configFile.getContent())));
    }

    public synchronized void marshalConfigDescriptor(DomainType domainType) throws JAXBException, IOException {
        StringWriter writer = new StringWriter();
        marshal(jeusDDObjectFactory.createDomain(domainType), writer);
        configFile.setContent(writer.toString());
        configFile.writeConfigFile();
    }
}
