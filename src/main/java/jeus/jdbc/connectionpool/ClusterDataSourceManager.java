/*
 * Keeps a process-wide registry of clustered connection pools keyed by data source ID and creates
 * each pool at most once. Creation goes through a pluggable ConnectionPoolInitializer. A
 * client-side initializer is installed lazily unless setPoolInitializer was called first. Pool
 * construction runs between a code-subject login and a logout.
 */
package jeus.jdbc.connectionpool;

import java.util.Hashtable;

import jeus.connector.pool.ConnectionPoolException;
import jeus.security.base.SecurityCommonService;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_JDBC;

public class ClusterDataSourceManager {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool.jdbc");

    /**
     * Shared by all callers; Hashtable rejects null keys, so a null data source ID fails with
     * NullPointerException on lookup.
     */
    private static Hashtable<String, ClusteredConnectionPool> pools = new Hashtable<String, ClusteredConnectionPool>();

    /**
     * Serializes pool creation and lazy initializer setup; reads of existing pools go through the
     * synchronized Hashtable without this lock.
     */
    private static Object sync = new Object();
    private static ConnectionPoolInitializer poolInitializer;

    /**
     * Double-checked creation: the unlocked lookup returns an existing pool quickly, and the
     * second lookup inside the lock keeps two racing threads from building the same pool twice.
     */
    public static ClusteredConnectionPool createdClusteredConnectionPool(String dataSourceId, Hashtable<?, ?> env) throws Exception {
        try {
            ClusteredConnectionPool pool = pools.get(dataSourceId);
            if (pool != null) {
                return pool;
            }

            synchronized (sync) {
                pool = pools.get(dataSourceId);
                // The initializer is chosen on first creation: an initializer set earlier through
                // setPoolInitializer wins, otherwise a client-side one is created here.
                if (poolInitializer == null) {
                    poolInitializer = new ClientSideClusteredConnectionPoolInitializer();
                }
                if (pool == null) {
                    // Pool construction runs under the code subject, and the logout in finally
                    // always runs, even when makeConnectionPool throws.
                    SecurityCommonService.loginCodeSubjectWithRuntimeException();
                    try {
                        pool = (ClusteredConnectionPool) poolInitializer.makeConnectionPool(dataSourceId, env);
                    } finally {
                        SecurityCommonService.logoutWithRuntimeException();
                    }

                    pools.put(dataSourceId, pool);
                    return pool;
                } else {
                    return pool;
                }
            }
        } catch (ConnectionPoolException cpe) {
            logger.log(JeusMessage_JDBC._323_LEVEL, JeusMessage_JDBC._323, dataSourceId);
            throw cpe;
        }
    }

    /**
     * Returns null when no pool has been created for that key; the key is the same ID passed to
     * createdClusteredConnectionPool.
     */
    public static ClusteredConnectionPool getClusteredConnectionPool(String exportName) {
        return pools.get(exportName);
    }

    /**
     * Not synchronized with creation; pools already in the registry keep the pool they were built
     * with, and only later creations use the new initializer.
     */
    public static void setPoolInitializer(ConnectionPoolInitializer serverSideInitializer) {
        poolInitializer = serverSideInitializer;
    }
}
