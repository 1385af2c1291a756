package jeus.jndi.objectfactory;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

/**
 * A Reference to an object of a CosNaming server: address 0 holds the server's host:port and
 * address 1 the name there; CosNamingResourceFactory looks it up.
 */
public class CosNamingResource extends Reference {
    private static final long serialVersionUID = 6245734962981216734L;

    public CosNamingResource(String urlServer, String name) {
        super(org.omg.CORBA.Object.class.getName(), CosNamingResourceFactory.class.getName(), null);
        add(new StringRefAddr("url", urlServer));
        add(new StringRefAddr("name", name));
    }
}
