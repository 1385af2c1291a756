package jeus.corba;

import java.net.InetAddress;
import java.util.Properties;

import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;

import jeus.util.JeusException;
import jeus.util.JeusPort;
import jeus.util.message.JeusMessage_CORBA;

/**
 * The server's container ORB: it listens on the COS naming port, and its root POA is where the
 * EJB POAs are created.
 */
public class ServerORBManager extends ORBManager {
    static POA rootPOA;

    /**
     * @param enableInterop whether the objects are exported for other hosts' ORBs; otherwise
     *                      their references name the local host only
     * @param sslConfig     the SSL configuration of IIOP, which this ORB does not serve
     */
    public static void initContainerORB(boolean enableInterop, String sslConfig) throws JeusException {
        synchronized (ORBManager.class) {
            if (sslConfig != null) {
                throw new JeusException("IIOP over SSL (" + sslConfig + ") is not supported");
            }
            try {
                Properties properties = new Properties();
                properties.put("com.sun.corba.ee.ORBServerPort", String.valueOf(JeusPort.cosNameServer));
                properties.put("com.sun.corba.ee.ORBServerHost",
                        enableInterop ? InetAddress.getLocalHost().getHostName() : "localhost");
                if (orb != null) {
                    destroy();
                }
                orb = initORB(properties);
                rootPOA = POAHelper.narrow(orb.resolve_initial_references("RootPOA"));
                rootPOA.the_POAManager().activate();
            } catch (Exception e) {
                logger.log(JeusMessage_CORBA._1003_LEVEL, JeusMessage_CORBA._1003, e);
                throw new JeusException(e);
            }
        }
    }

    public static POA getRootPOA() {
        return rootPOA;
    }
}
