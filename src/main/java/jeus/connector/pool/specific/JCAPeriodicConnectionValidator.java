/*
 * Scheduled task that, each time it runs, asks one managed connection pool to validate its idle
 * physical connections, logging any failure with the pool's connection pool id.
 */
package jeus.connector.pool.specific;

import jeus.util.ScheduleTask;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_ConnectionPool;

/**
 * This class is periodic task that validate idle physical connections managed by the pool
 */
public class JCAPeriodicConnectionValidator extends ScheduleTask {

    private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.connectionpool");

    private final ManagedConnectionPool connectionPool;

    public JCAPeriodicConnectionValidator(ManagedConnectionPool pool) {
        connectionPool = pool;
    }

    @Override
    public void run() {
        // Catching Throwable keeps any error or exception from leaving run; a failed validation
        // pass is only logged.
        try {
            connectionPool.validateIdlePhysicalConnections();
        } catch (Throwable th) {
            logger.log(JeusMessage_ConnectionPool._9_LEVEL, JeusMessage_ConnectionPool._9,
                    connectionPool.getPoolInfo().getConnectionPoolId(), th);
        }
    }
}
