package jeus.connector.pool.specific;

import jeus.util.ScheduleTask;

/**
 * This class is periodic task that validate idle physical connections managed by the pool
 */
public class JCAPeriodicConnectionValidator extends ScheduleTask {

    private final ManagedConnectionPool connectionPool;

    public JCAPeriodicConnectionValidator(ManagedConnectionPool pool) {
        connectionPool = pool;
    }

    /**
     * Runs one validation pass over idle physical connections; any Throwable is caught here and
     * never leaves run.
     */
    @Override
    public void run() {
        try {
            connectionPool.validateIdlePhysicalConnections();
        } catch (Throwable th) {
        }
    }
}
