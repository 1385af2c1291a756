package jeus.util.properties;

import jeus.util.JeusBootstrapProperties;
import jeus.util.StringUtil;

/**
 * Network settings, read once at class initialization. The four buffer sizes below go through
 * parse, so they accept a unit suffix; the other sizes are plain numbers. Several fields are
 * declared long but read as int, so they stay within the int range.
 */
public class JeusNetProperties extends JeusBootstrapProperties {

    /**
     * Default base port
     */
    public final static int DEFAULT_BASEPORT = 9736;

    /**
     * Parses a buffer size whose last character is a unit suffix
     * (G, M or K; any other character means bytes).
     */
    static int parse(String val) {
        // An unset property gives 0, which for the socket buffer sizes means the socket default is
        // left unchanged.
        if (val == null) {
            return 0;
        }

        val = StringUtil.toUpperCase(val);

        // Example: "64k" becomes "64K", so the multiplier is 1024, the number is 64 and the result
        // is 65536.
        int mp = 1;
        if (val.endsWith("G")) {
            mp = 1024 * 1024 * 1024;
        } else if (val.endsWith("M")) {
            mp = 1024 * 1024;
        } else if (val.endsWith("K")) {
            mp = 1024;
        }

        // The last character is always removed, whatever it is, so the value must end with a unit
        // character; "4096B", for example, gives 4096. An empty string makes substring throw
        // StringIndexOutOfBoundsException.
        val = val.substring(0, val.length() - 1);

        // Integer.valueOf throws NumberFormatException on anything that is not an integer. The
        // product uses int arithmetic, so 1G (1073741824) fits, but 2G or more wraps around.
        // Because parse runs in static initializers, any exception here fails initialization of
        // this class.
        return Integer.valueOf(val).intValue() * mp;
    }

    /* Whether to disable endpoint lingering */
    public static final boolean DISABLE_ENDPOINT_LINGERING = getBooleanSystemProperty("jeus.net.disable-endpoint-lingering", false);

    /* Wait timeout for socket connect in cross-connection */
    public final static int CROSS_CONNECT_WAIT_TIMEOUT = getIntSystemProperty("jeus.net.crosswait", 10000);

    /* Socket TIMEWAIT time */
    public final static long TIMEWAIT = getLongSystemProperty("jeus.net.timewait", 10000);

    /* Size of socket buffer */
    /**
     * TCPBUFFER : default socket buffer size
     * DSOCKET_SEND_BUFFER_SIZE : send buffer size for domain sockets
     * DSOCKET_RECEIVE_BUFFER_SIZE : receive buffer size for domain sockets
     * SOCKET_SEND_BUFFER_SIZE : default send buffer size assigned to newly created Socket (0 indicates no change)
     * SOCKET_RECV_BUFFER_SIZE : default receive buffer size assigned to newly created Socket (0 indicates no change)
     */
    public final static int TCP_BUFFER_SIZE = getIntSystemProperty("jeus.net.tcpbuffer", 8192);
    public final static int DSOCKET_SEND_BUFFER_SIZE = parse(getSystemProperty("jeus.net.domainsocket.sendbuffer"));
    public final static int DSOCKET_RECEIVE_BUFFER_SIZE = parse(getSystemProperty("jeus.net.domainsocket.recvbuffer"));
    public final static int SOCKET_SEND_BUFFER_SIZE = parse(getSystemProperty("jeus.net.sendbuffer"));
    public final static int SOCKET_RECV_BUFFER_SIZE = parse(getSystemProperty("jeus.net.recvbuffer"));

    public final static int USE_BUSY_WRITE_REPEAT = getIntSystemProperty("jeus.net.busywrite", 2);

    /* Maximum size of a receivable message */
    public final static long MESSAGE_MAX_SIZE =
            getIntSystemProperty("jeus.net.msg.max", 5000000);

    /* Ping timeout setting for monitoring inoperable network */
    public final static long PING_TIMEOUT = getIntSystemProperty("jeus.net.ping.timeout", 60000);
    public final static long PING_PERIOD = getIntSystemProperty("jeus.net.ping.period", 600000);
    public static final boolean ENABLE_PING = getBooleanSystemProperty("jeus.net.ping.enable", false);

    /*
     * NIO Selector select fail limit
     */
    public final static long SELECT_FAIL_LIMIT =
            getIntSystemProperty("jeus.net.nio.select.limit", 5);

    /*
     * NIO Selector select timeout
     */
    public final static long SELECT_TIMEOUT = getLongSystemProperty("jeus.net.nio.select.timeout", 120000);

    /*
     * NIO Selector Select wakeup limit
     */
    public final static long SELECT_WAKE_LIMIT =
            getLongSystemProperty("jeus.net.nio.select.wakelimit", 1000);

    /*
     * NIO Selector Select wake after time
     */
    public final static long SELECT_WAKE_SLEEP =
            getLongSystemProperty("jeus.net.nio.select.wakesleep", 10);

    /*
     * NIO Socket write MAX size before block
     */
    public final static int WRITE_LIMIT = getIntSystemProperty("jeus.net.nio.write.limit", 10240);

    /*
     * NIO Socket write MAX size to restart to write
     */
    public final static int WRITE_RESTART = getIntSystemProperty("jeus.net.nio.write.restart", 3072);

    /*
     * NIO Socket write repeat count
     */
    public final static int WRITE_REPEAT_COUNT = getIntSystemProperty("jeus.net.nio.write.repeat.count", -1);

    /*
     * NIO Socket write fail timeout
     */
    public final static long WRITE_FAIL_TIMEOUT = getLongSystemProperty("jeus.net.nio.write.fail.timeout", 120000);

    /*
     * NIO read repeat limit
     */
    public final static int READ_LIMIT = getIntSystemProperty("jeus.net.nio.read.limit", 3);

    /**
     * Whether to connect sockets without a timeout.
     */
    public final static boolean SOCKET_CONNECT_WITHOUT_TIMEOUT =
            getBooleanSystemProperty("jeus.net.ibm.bugversion", false);

    /**
     * If true, use memory buffer copying strategy which does not make extra clone of real data buffer.
     * Otherwise, use old memory buffer strategy(buffer clone-based strategy).
     */
    public static boolean useMinimunBufferStrategy =
            getBooleanSystemProperty("jeus.net.buffer.minimizeCopy", false);

    /**
     * Default backlog size
     */
    public final static int DEFAULT_BACKLOG =
            getIntSystemProperty("jeus.net.accept.backlog", 200);

    public final static long RESOLUTION_TIMEOUT =
            getLongSystemProperty("jeus.net.resolve.timeout", 3000);

    public static final int ACCEPT_FAIL_LIMIT = getIntSystemProperty("jeus.net.accept.faillimit", 5);

    public static final boolean NONBLOCKING_ACCEPTOR = getBooleanSystemProperty("jeus.net.accept.non-blocking", true);

    public static final long REPLACE_SELECTOR_TRY_INTERVAL = getIntSystemProperty("jeus.net.accept.replace-selector-try-interval", 5000);

    public static final int REPLACE_SELECTOR_TRY_LIMIT = getIntSystemProperty("jeus.net.accept.replace-selector-try-limit", 5);

    /**
     * A fixed listener name that is not read from any property.
     */
    public static final String RESERVED_BASE_LISTENER_NAME = "BASE";
}
