package jeus.sessionmanager;

import java.util.Hashtable;

import jeus.util.logging.JeusLogger;

/**
 * Loggers of the session managers, the manager types of {@link SessionManagerFactory} and shared
 * values.
 */
public final class Constants {
    public static final JeusLogger SESSION_LOGGER = (JeusLogger) JeusLogger.getLogger("jeus.session");
    public static final JeusLogger DISTRIBUTED_SESSION_LOGGER =
            (JeusLogger) JeusLogger.getLogger("jeus.session.distributed");

    /**
     * Sessions kept on this server and backed up on another one through the remote engine.
     */
    public static final int DISTRIBUTED_SESSION_MANAGER = 3;

    /**
     * Sessions kept on this server only.
     */
    public static final int LIGHT_SESSION_MANAGER = 5;

    public static final Hashtable EMPTY_HASHTABLE = new Hashtable(0);

    private Constants() {
    }
}
