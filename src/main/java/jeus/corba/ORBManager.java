package jeus.corba;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.omg.CORBA.ORB;

import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_CORBA;

/**
 * This process's ORB, on the served glassfish ORB, with the CSIv2 settings the EJB POAs are
 * exported under, by POA name.
 */
public class ORBManager {
    protected static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.corba");
    private static final Map<String, Object> ejbCSIDescriptors = new ConcurrentHashMap<String, Object>();
    protected static ORB orb;

    /**
     * @return the ORB, a client ORB being started when none runs
     */
    public static synchronized ORB getORB() {
        if (orb == null) {
            orb = initORB(new Properties());
        }
        return orb;
    }

    protected static ORB initORB(Properties properties) {
        if (logger.isLoggable(JeusMessage_CORBA._1001_LEVEL)) {
            logger.log(JeusMessage_CORBA._1001_LEVEL, JeusMessage_CORBA._1001, properties);
        }
        ORB newOrb = ORB.init(new String[0], properties);
        logger.log(JeusMessage_CORBA._1002_LEVEL, JeusMessage_CORBA._1002, newOrb.getClass().getName());
        return newOrb;
    }

    public static void putEJBCSIDescriptor(String poaName, Object descriptor) {
        ejbCSIDescriptors.put(poaName, descriptor);
    }

    public static Object getEJBCSIDescriptor(String poaName) {
        return ejbCSIDescriptors.get(poaName);
    }

    public static void removeEJBCSIDescriptor(String poaName) {
        ejbCSIDescriptors.remove(poaName);
    }

    /**
     * Shuts the ORB down, with the COS naming server on it.
     */
    public static synchronized void destroy() {
        if (orb == null) {
            return;
        }
        COSNamingService.getInstance().unexport();
        orb.shutdown(true);
        orb.destroy();
        orb = null;
        ServerORBManager.rootPOA = null;
    }
}
