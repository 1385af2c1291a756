/*
 * Lets a Reference carry any serializable value as an address; getContent returns the object given
 * at construction.
 */
package jeus.jndi.objectfactory;

import java.io.Serializable;

import javax.naming.RefAddr;

/**
 * A Reference address whose content is any serializable object.
 */
public class SerializableRefAddr extends RefAddr {
    private static final long serialVersionUID = -3619224640519542281L;

    /**
     * Being Serializable, the value can travel with the Reference when it is serialized.
     */
    private final Serializable content;

    public SerializableRefAddr(String addrType, Serializable content) {
        super(addrType);
        this.content = content;
    }

    public Object getContent() {
        return content;
    }
}
