package jeus.security.util;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBIntrospector;

/**
 * Converts the JAXB tree of a descriptor, or the descriptor file itself, into a security
 * object such as a PermissionMap. Subclasses give the conversion.
 */
public abstract class XMLConverter {
    private final JAXBContext context;

    /**
     * @param packageName the package of the JAXB classes the trees are made of
     */
    protected XMLConverter(String packageName) throws Exception {
        context = JAXBContext.newInstance(packageName, getClass().getClassLoader());
    }

    /**
     * The security object of a JAXB tree or of a descriptor {@link File}.
     */
    public Object unmarshal(Object contentTree) throws Exception {
        if (contentTree instanceof File) {
            contentTree = JAXBIntrospector.getValue(context.createUnmarshaller().unmarshal((File) contentTree));
        }
        return fromXMLTree(contentTree);
    }

    protected abstract Object fromXMLTree(Object contentTree) throws Exception;

    protected abstract Object toXMLTree(Object object, Object tree) throws Exception;
}
