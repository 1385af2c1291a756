package jeus.util;

/**
 * The ports of this process: the base port that every listener is reached through, and the port
 * of the COS naming server, the one after it.
 */
public final class JeusPort {
    public static volatile int JeusBase = 9736;
    public static volatile int cosNameServer = JeusBase + 1;

    private JeusPort() {
    }

    public static void setBasePort(int port) {
        JeusBase = port;
        cosNameServer = port + 1;
    }
}
