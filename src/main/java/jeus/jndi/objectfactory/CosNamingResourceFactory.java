/*
 * CosNamingResourceFactory resolves a JNDI Reference by looking up a name in a CORBA CosNaming
 * service. Reference address 0 holds the host:port, and address 1 holds the name to look up. The
 * naming context is built with the ORB found at java:comp/ORB and closed after the lookup.
 */
package jeus.jndi.objectfactory;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

import jeus.util.JeusException;
import jeus.util.JeusPort;
import jeus.util.message.JeusMessage_Util;

import org.omg.CORBA.ORB;

public class CosNamingResourceFactory implements ObjectFactory {
    /**
     * The default address is the local host with the JeusPort cosNameServer port.
     */
    public static final String urlServer = "localhost:" + JeusPort.cosNameServer;

    public CosNamingResourceFactory() {
    }

    public Object getObjectInstance(Object obj, Name name, Context ctx,
                                    Hashtable env) throws Exception {
        try {
            // The reference must hold at least two addresses, each with String content.
            Reference ref = (Reference) obj;
            RefAddr ref1 = ref.get(0);
            InitialContext cosnaming = getCNCtx((String) ref1.getContent());
            try {
                RefAddr ref2 = ref.get(1);
                String exportName = (String) ref2.getContent();

                Object instance = cosnaming.lookup(exportName);

                return (instance);
            } finally {
                // Runs whether or not the lookup succeeds.
                cosnaming.close();
            }
        } catch(Throwable t) {
            // Any failure, including a wrong reference shape, is wrapped in one JeusException.
            throw new JeusException(JeusMessage_Util._24, t);
        }
    }

    public static InitialContext getCNCtx() throws NamingException {
        return getCNCtx(urlServer);
    }

    public static InitialContext getCNCtx(String address) throws NamingException {
        ORB orb = getORB();

        Properties iiopProps = new Properties();
        iiopProps.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.cosnaming.CNCtxFactory");
        iiopProps.put(Context.PROVIDER_URL, "iiop://" + address);
        // Passing the container's ORB under this key lets the CosNaming provider use it.
        iiopProps.put("java.naming.corba.orb", orb);

        return new InitialContext(iiopProps);
    }

    public static ORB getORB() throws NamingException {
        InitialContext ctx = new InitialContext();
        return (ORB) ctx.lookup("java:comp/ORB");
    }
}
