/*
 * Holds the thread-pool queue size and keep-alive time, read once from system properties when the
 * class loads.
 */
package jeus.util.properties;

import jeus.util.JeusBootstrapProperties;

public class JeusThreadPoolProperties extends JeusBootstrapProperties {
    public static final int THREAD_POOL_QUEUE_SIZE = getIntSystemProperty("jeus.threadpool.queuesize", 4096);
    public static final long THREAD_KEEP_ALIVE_TIME = getLongSystemProperty("jeus.threadpool.keepalive", 5 * 60 * 1000L);
}
