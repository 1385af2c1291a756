package jeus.corba;

import com.sun.corba.ee.impl.naming.cosnaming.TransientNameService;

import jeus.util.JeusException;
import jeus.util.JeusPort;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_CORBA;

/**
 * The COS naming server on the server's ORB, reached at the COS naming port as "NameService".
 * It is started when the first object is exported over IIOP and lasts as long as the ORB.
 */
public class COSNamingService {
    private static final JeusLogger logger = ORBManager.logger;
    private static final COSNamingService instance = new COSNamingService();

    private org.omg.CORBA.Object rootContext;

    public static COSNamingService getInstance() {
        return instance;
    }

    public synchronized void start() throws JeusException {
        if (rootContext != null) {
            return;
        }
        logger.log(JeusMessage_CORBA._2001_LEVEL, JeusMessage_CORBA._2001);
        logger.log(JeusMessage_CORBA._2002_LEVEL, JeusMessage_CORBA._2002, JeusPort.cosNameServer);
        try {
            rootContext = new TransientNameService((com.sun.corba.ee.spi.orb.ORB) ServerORBManager.getORB())
                    .initialNamingContext();
        } catch (Exception e) {
            logger.log(JeusMessage_CORBA._2003_LEVEL, JeusMessage_CORBA._2003, e);
            throw new JeusException(e);
        }
        logger.log(JeusMessage_CORBA._2004_LEVEL, JeusMessage_CORBA._2004);
    }

    synchronized void unexport() {
        if (rootContext != null) {
            rootContext = null;
            logger.log(JeusMessage_CORBA._2006_LEVEL, JeusMessage_CORBA._2006);
        }
    }
}
