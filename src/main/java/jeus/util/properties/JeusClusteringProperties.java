/*
 * Holds the cluster beacon timeouts, a retry count and the naming service cluster URL. Each value
 * is read once from a system property during class initialization, and the number given beside
 * each key is the fallback value.
 */
package jeus.util.properties;

import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusProperties;

/**
 * Five of the fields call JeusBootstrapPropertyValues directly, while the retry count uses the
 * unqualified getIntSystemProperty reachable through JeusProperties. All six are static finals, so
 * changing a property after class load has no effect.
 */
public class JeusClusteringProperties extends JeusProperties {
    /**
     * Check timeout
     */
    public final static int CLUSTER_CHECK_TIMEOUT = JeusBootstrapPropertyValues
            .getIntSystemProperty("jeus.server.beaconCheckTO", 15000);

    /**
     * Connect timeout
     */
    public final static int CLUSTER_CONNECT_TIMEOUT = JeusBootstrapPropertyValues
            .getIntSystemProperty("jeus.server.beaconConnectTO", 30000);

    /**
     * Read timeout
     */
    public final static int CLUSTER_READ_TIMEOUT = JeusBootstrapPropertyValues
            .getIntSystemProperty("jeus.server.beaconReadTO", 15000);

    /**
     * Reply read timeout
     */
    public final static int CLUSTER_REPLY_READ_TIMEOUT = JeusBootstrapPropertyValues
            .getIntSystemProperty("jeus.server.beaconReplyReadTO", 20000);

    /*
     * Retry count for clustering
     */
    public final static int TERMINAL_CLUSTERING_RETRY_COUNT = getIntSystemProperty("jeus.cluster.retry", 1);

    /**
     * The cluster URL used by the Naming Service.
     */
    public static final String MANAGER_CLUSTERING_URL = JeusBootstrapPropertyValues
            .getSystemProperty("jeus.jndi.cluster.url");
}
