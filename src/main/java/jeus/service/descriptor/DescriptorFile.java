package jeus.service.descriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.MarshalException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

import jeus.deploy.archivist.AbstractArchive;
import jeus.deploy.archivist.ArchiveHelper;
import jeus.deploy.archivist.FileArchive;
import jeus.util.StringUtil;
import jeus.util.UnicodeInputStream;
import jeus.util.XmlUtils;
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
    private String moduleName;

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

    /** The descriptor's file in the directory archive, or null when it has none. */
    public File getDeploymentDescriptorFile(FileArchive archive) {
        File file = archive.getFile(getDeploymentDescriptorPath());
        return file.isFile() ? file : null;
    }

    /** Names the module in the messages about its descriptor. */
    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public boolean existsDescriptorFile(AbstractArchive archive) throws IOException {
        InputStream is = getDescriptorStream(archive);
        if (is == null) {
            return false;
        }
        is.close();
        return true;
    }

    /** The descriptor of the archive; FileNotFoundException when the archive has none. */
    public Object getDeploymentDescriptor(AbstractArchive archive) throws IOException, JAXBException {
        InputStream is = getDescriptorStream(archive);
        if (is == null) {
            throw new FileNotFoundException(archive.getArchiveUri() + ": " + getDeploymentDescriptorPath());
        }
        try {
            return getDeploymentDescriptor(is);
        } finally {
            is.close();
        }
    }

    public Object getDeploymentDescriptor(InputStream is) throws IOException, JAXBException {
        Object descriptor = unmarshal(new StreamSource(getSchemaBasedStream(is)));
        postUnmarshal(descriptor);
        return descriptor;
    }

    /** The step after a descriptor is read: its unset properties get their schema defaults. */
    public void postUnmarshal(Object descriptor) {
        XmlUtils.fillDefault(descriptor);
    }

    /** The object that is written in place of the given descriptor. */
    public Object preMarshal(Object descriptor) throws JAXBException {
        return descriptor;
    }

    /** The text of the archive's descriptor, in the encoding it declares; null when it has none. */
    public String getDescriptorString(AbstractArchive archive) throws IOException {
        InputStream is = getDescriptorStream(archive);
        if (is == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = is.read(buffer); n >= 0; n = is.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            String encoding = (String) StringUtil.getEncodingAndXmlDecl(bytes.toByteArray())[0];
            String text = bytes.toString(encoding == null ? "UTF-8" : encoding);
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } finally {
            is.close();
        }
    }

    /** The text of the descriptor of the module (a directory or a jar) at the path, or null. */
    public String getDescriptorString(String modulePath) throws IOException {
        AbstractArchive archive = ArchiveHelper.openArchive(modulePath);
        if (archive == null) {
            return null;
        }
        try {
            return getDescriptorString(archive);
        } finally {
            archive.close();
        }
    }

    /**
     * Writes the descriptor (a root element) into the archive. A descriptor that breaks the
     * schema is not written and gives the SAXException of the check.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void marshalDescriptor(Object root, AbstractArchive archive) throws IOException, JAXBException, SAXException {
        if (root instanceof JAXBElement) {
            JAXBElement element = (JAXBElement) root;
            root = new JAXBElement(element.getName(), element.getDeclaredType(), preMarshal(element.getValue()));
        } else {
            root = preMarshal(root);
        }
        StringWriter writer = new StringWriter();
        try {
            marshal(root, writer);
        } catch (MarshalException e) {
            if (e.getLinkedException() instanceof SAXException) {
                throw (SAXException) e.getLinkedException();
            }
            throw e;
        }
        OutputStream os = archive.addEntry(getDeploymentDescriptorPath());
        try {
            os.write(writer.toString().getBytes("UTF-8"));
        } finally {
            os.close();
        }
    }

    protected Object unmarshal(StreamSource source) throws JAXBException {
        Unmarshaller unmarshaller = getContext().createUnmarshaller();
        unmarshaller.setSchema(getSchema());
        try {
            Object result = unmarshaller.unmarshal(source);
            return result instanceof JAXBElement ? ((JAXBElement<?>) result).getValue() : result;
        } catch (UnmarshalException e) {
            Throwable cause = e.getLinkedException() != null ? e.getLinkedException() : e;
            throw new JeusJAXBException(getDeploymentDescriptorPath() + (moduleName == null ? "" : " of " + moduleName)
                    + " does not match " + getSchemaFileName()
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
