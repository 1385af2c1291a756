package jeus.service.descriptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.util.UnicodeInputStream;
import jeus.xml.binding.JeusJAXBException;
import jeus.xml.binding.ObjectFactoryHelper;

/**
 * A descriptor file at a fixed place (a directory and a file name), bound with JAXB to a
 * generated package and checked against its schema, which the class path holds under
 * <code>schema/</code>. A document that breaks the schema gives a JeusJAXBException.
 */
public abstract class DescriptorFile {
    protected static final jeus.xml.binding.jeusDD.ObjectFactory jeusDDObjectFactory =
            ObjectFactoryHelper.getJeusDDObjectFactory();

    private static final Map<String, JAXBContext> contexts = new ConcurrentHashMap<String, JAXBContext>();
    private static final Map<String, Schema> schemas = new ConcurrentHashMap<String, Schema>();

    protected final String contextPackageName;
    protected final String descriptorDirectory;
    protected final String descriptorFileName;

    protected DescriptorFile(String contextPackageName, String descriptorDirectory, String descriptorFileName) {
        this.contextPackageName = contextPackageName;
        this.descriptorDirectory = descriptorDirectory;
        this.descriptorFileName = descriptorFileName;
    }

    /** The name of the schema file the descriptor is validated against. */
    protected abstract String getSchemaFileName();

    public String getDeploymentDescriptorPath() {
        return descriptorDirectory == null ? descriptorFileName : descriptorDirectory + "/" + descriptorFileName;
    }

    /** The stream the parser reads; subclasses rewrite older document forms here. */
    public InputStream getSchemaBasedStream(InputStream is) throws IOException {
        return is;
    }

    /** A stream past the byte-order mark that knows the document's encoding. */
    public InputStream getUnicodeInputStream(InputStream is) throws IOException {
        return is instanceof UnicodeInputStream ? is : new UnicodeInputStream(is, "UTF-8");
    }

    public InputStream getDescriptorStream(AbstractArchive archive) throws IOException {
        return archive.getEntry(getDeploymentDescriptorPath());
    }

    public boolean existsDescriptorFile(AbstractArchive archive) throws IOException {
        InputStream is = getDescriptorStream(archive);
        if (is == null) {
            return false;
        }
        is.close();
        return true;
    }

    /** The descriptor of the archive, or null when the archive has none. */
    public Object getDeploymentDescriptor(AbstractArchive archive) throws IOException, JAXBException {
        InputStream is = getDescriptorStream(archive);
        if (is == null) {
            return null;
        }
        try {
            return getDeploymentDescriptor(is);
        } finally {
            is.close();
        }
    }

    public Object getDeploymentDescriptor(InputStream is) throws IOException, JAXBException {
        return unmarshal(new StreamSource(getSchemaBasedStream(is)));
    }

    protected Object unmarshal(StreamSource source) throws JAXBException {
        Unmarshaller unmarshaller = getContext().createUnmarshaller();
        unmarshaller.setSchema(getSchema());
        try {
            Object result = unmarshaller.unmarshal(source);
            return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
        } catch (UnmarshalException e) {
            Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
            throw new JeusJAXBException(getDeploymentDescriptorPath() + " does not match " + getSchemaFileName()
                    + ": " + cause.getMessage(), cause);
        }
    }

    protected void marshal(Object root, Writer writer) throws JAXBException {
        Marshaller marshaller = getContext().createMarshaller();
        marshaller.setSchema(getSchema());
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        marshaller.marshal(root, writer);
    }

    protected JAXBContext getContext() throws JAXBException {
        JAXBContext context = contexts.get(contextPackageName);
        if (context == null) {
            context = JAXBContext.newInstance(contextPackageName, DescriptorFile.class.getClassLoader());
            contexts.put(contextPackageName, context);
        }
        return context;
    }

    protected Schema getSchema() throws JAXBException {
        String name = getSchemaFileName();
        Schema schema = schemas.get(name);
        if (schema == null) {
            URL url = DescriptorFile.class.getClassLoader().getResource("schema/" + name);
            if (url == null) {
                throw new JAXBException("schema " + name + " is not on the class path");
            }
            try {
                schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
            } catch (SAXException e) {
                throw new JAXBException("schema " + name + " cannot be read", e);
            }
            schemas.put(name, schema);
        }
        return schema;
    }
}
