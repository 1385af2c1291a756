package jeus.util.properties;

import jeus.util.JeusBootstrapPropertyValues;

/**
 * Client-side settings, read once at class initialization. SCHEDULER_POOL_KEEPALIVE is not final,
 * so it can be reassigned after it is read.
 */
public class JeusClientProperties {

    /**
     * Root directory for files written by the client process
     * (system property <code>jeus.client.logfileroot</code>).
     */
    public final static String LOG_ROOT = System.getProperty("jeus.client.logfileroot");

    /**
     * Minimum size of the scheduler thread pool
     */
    public final static int SCHEDULER_POOL_MIN =
            JeusBootstrapPropertyValues.getIntSystemProperty("jeus.scheduler.pool.min", 2);

    /**
     * Maximum size of the scheduler thread pool
     */
    public final static int SCHEDULER_POOL_MAX =
            JeusBootstrapPropertyValues.getIntSystemProperty("jeus.scheduler.pool.max", 30);

    /**
     * keepAliveTime of the scheduler thread pool
     */
    public static long SCHEDULER_POOL_KEEPALIVE = JeusBootstrapPropertyValues
            .getLongSystemProperty("jeus.scheduler.pool.keepalive", 180000L);

    /*
     * JMS Get Message Compaction
     */
    public final static long COMPACTION_THRESHOLD =
            JeusBootstrapPropertyValues.getIntSystemProperty("jeus.jms.client.message.threshold", -1);
    /**
     * Compaction is on only when the threshold property is set to something other than -1. The
     * default of -1 keeps it off.
     */
    public final static boolean COMPACTION = (COMPACTION_THRESHOLD != -1L);

    /**
     * Defaults to Integer.MAX_VALUE, so the pool size has no practical cap unless the property is
     * set.
     */
    public final static int CLIENT_THREAD_POOL_MAX_SIZE = JeusBootstrapPropertyValues.getIntSystemProperty("jeus.client.thread-pool-max-size", Integer.MAX_VALUE);

    public final static long CLIENT_THREAD_POOL_KEEP_ALIVE_TIME = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.client.thread-pool-keep-alive-time", 60000L);
}
