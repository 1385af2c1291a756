package jeus.xml.binding;

import javax.xml.bind.JAXBException;

/**
 * A descriptor that does not match the schema of this server, for instance one written for a
 * previous version.
 */
public class JeusJAXBException extends JAXBException {
    public JeusJAXBException(String message, Throwable cause) {
        super(message, cause);
    }
}
