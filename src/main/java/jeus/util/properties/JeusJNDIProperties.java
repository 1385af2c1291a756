package jeus.util.properties;

import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusProperties;

/**
 * JNDI settings, read once at class initialization. JNDI_WAIT_TIME_OUT goes through
 * JeusBootstrapPropertyValues; the others use the inherited helpers.
 */
public class JeusJNDIProperties extends JeusProperties {
    /**
     * The JNDI Local Connectivity Timeout.
     */
    public static final long JNDI_WAIT_TIME_OUT =
            JeusBootstrapPropertyValues.getLongSystemProperty("jeus.jndi.local.tmout", 20000);

    /**
     * Rechecktimeout for cluster
     */
    public final static long CLUSTER_RECHECK_PERIOD =
            getLongSystemProperty("jeus.jndi.cluster.recheckto", 300000);

    /**
     * Off unless jeus.jndi.useRemoteContext is set to true.
     */
    public static final boolean USE_REMOTE_CONTEXT =
            getBooleanSystemProperty("jeus.jndi.useRemoteContext", false);

    /**
     * Whether to use the RMI registry with JNDI.
     */
    public static final boolean USE_RMI_REGISTRY =
            getBooleanSystemProperty("jeus.jndi.rmi.useRmiRegistry", false);
}
