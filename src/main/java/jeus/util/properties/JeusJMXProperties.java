/*
 * Reads the JMXMP request timeout and a server check timeout from system properties at class load,
 * with fallbacks of 0 and 60000.
 */
package jeus.util.properties;

import jeus.util.JeusBootstrapPropertyValues;

public class JeusJMXProperties extends JeusBootstrapPropertyValues {
    /**
     * The JMXMPConnectorServer request timeout.
     */
    public static final long JMXMP_REQUEST_TIMEOUT = getLongSystemProperty("jeus.jmx.remote.request.timeout", 0);

    /* Check timeout */
    public static final int CHECK_TIMEOUT = JeusBootstrapPropertyValues.getIntSystemProperty("jeus.server.checktmout", 60000);

}
