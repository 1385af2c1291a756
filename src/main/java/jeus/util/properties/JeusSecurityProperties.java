package jeus.util.properties;

import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusProperties;

/**
 * Security settings, read once at class initialization. The key path and master password have no
 * default value. The last four flags configure socket logging, and only the listen-port log is on
 * by default. SECURITY_WAIT_TIME_OUT and JASPIC_AUTH_CONFIG_FACTORY are read through
 * JeusBootstrapPropertyValues rather than the inherited helpers.
 */
public class JeusSecurityProperties extends JeusProperties {
    /**
     * Whether protect mode is enabled.
     */
    public static final boolean PROTECTKEY_MODE = getBooleanSystemProperty("jeus.server.protectmode", false);

    /**
     * The key path.
     */
    public static final String SECRET_KEY_PATH = getSystemProperty("jeus.security.keypath");

    /**
     * The password value for master.
     */
    public static final String MASTER_PASSWORD = getSystemProperty("jeus.security.master");

    /**
     * Security socket timeout.
     */
    public static final long SECURITY_WAIT_TIME_OUT =
            JeusBootstrapPropertyValues.getLongSystemProperty("jeus.security.net.read-timeout", 20000);

    /**
     * Auth config factory for Jaspic
     */
    public static final String JASPIC_AUTH_CONFIG_FACTORY =
            JeusBootstrapPropertyValues.getSystemProperty("jeus.security.jaspic.auth-config-factory", "jeus.servlet.security.jaspic.JEUSAuthConfigFactory");

    /**
     * Whether to log the listen port when a server socket is created.
     */
    public static final boolean LOG_SERVER_SOCKET_PORT = getBooleanSystemProperty("jeus.net.logListenPort", true);

    /**
     * Whether to log connection info when a socket is created.
     */
    public static final boolean LOG_SOCKET_PORT = getBooleanSystemProperty("jeus.net.logConnectInfo", false);

    /**
     * Whether to log the stack trace when a server socket listens.
     */
    public static final boolean LOG_SERVER_BIND_STACK = getBooleanSystemProperty("jeus.net.logListenStack", false);

    /**
     * Whether to log the stack trace when a socket connects.
     */
    public static final boolean LOG_BIND_STACK = getBooleanSystemProperty("jeus.net.logConnectStack", false);
}
