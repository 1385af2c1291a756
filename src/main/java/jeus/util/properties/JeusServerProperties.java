package jeus.util.properties;

import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.JeusProperties;

/**
 * Server settings, read once at class initialization. Most fields are static final, but the four
 * INTEROP_SSL fields are not, so they can be reassigned after being read. Fields read through
 * JeusBootstrapPropertyValues sit alongside fields read through the inherited helpers.
 */
public class JeusServerProperties extends JeusProperties {

    /* File monitor check interval */
    public static final long FILE_MONITOR_INTERVAL =
            getLongSystemProperty("jeus.server.filemonitor.interval", 5000);

    /* Property replicate list */
    public final static String REPLICATE_SYSTEM_PROPERTIES = getSystemProperty("jeus.properties.replicate", "");

    /* Whether to configure server into backup server when booting */
    public final static boolean DOWN_FOR_PRIMARY_BOOT = getBooleanSystemProperty("jeus.cluster.backup.downenable", true);

    /**
     * Enable jeus security manager when server is started.
     */
    public static final boolean ENABLE_JEUSSECURITY_MANAGER =
            getBooleanSystemProperty("jeus.security.enable.default.manager", false);

    /**
     * Both RMI default export ports are -1 unless jeusx.rmi.defaultPort and
     * jeus.rmi.jeusrmi.defaultPort are set. The first key starts with jeusx rather than jeus.
     */
    public static final int RMI_DEFAULT_EXPORT_PORT = getIntSystemProperty("jeusx.rmi.defaultPort", -1);

    public static final int RMI_DEFAULT_EXPORT_PORT_FOR_JEUSRMI =
            getIntSystemProperty("jeus.rmi.jeusrmi.defaultPort", -1);

    public static final boolean RMI_USE_BASEPORT = getBooleanSystemProperty("jeus.rmi.usebaseport", false);


    /* ssl key store settings for interop */
    public static String INTEROP_SSL_KEYSTORE = getSystemProperty("jeus.interop.ssl.keystore");
    /**
     * Like INTEROP_SSL_KEYSTORE, these interop store settings have no default value and are not
     * final.
     */
    public static String INTEROP_SSL_KEYPASS = getSystemProperty("jeus.interop.ssl.keypass");
    public static String INTEROP_SSL_TRUSTSTORE = getSystemProperty("jeus.interop.ssl.truststore");
    public static String INTEROP_SSL_TRUSTPASS = getSystemProperty("jeus.interop.ssl.trustpass");

    /**
     * Maximum server down time
     */
    public static final long DOWN_TIMEOUT_FOR_SERVER = getLongSystemProperty("jeus.server.maxdowntime", 0);

    public final static boolean CHECK_INTERRUPTED_STATUS = getBooleanSystemProperty("jeus.server.check-interrupted-status", true);

    /**
     * Native library path of the JVM.
     */
    public final static String SUN_BOOT_LIB_PATH = JeusBootstrapPropertyValues.getSystemProperty("sun.boot.library.path");
    /**
     * JVM_VERSION defaults to "hotspot", and the native and NT service flags default to false.
     */
    public final static String JVM_VERSION = JeusBootstrapPropertyValues.getSystemProperty("jeus.jvm.version", "hotspot");
    public final static boolean JVM_NATIVE = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.jvm.native", false);
    public final static boolean JVM_NT_SERVICE = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.jvm.ntservice", false);

    /**
     * CPU 사용량 자료를 OS로부터 가져오는 것을 활성화시킴(limit 기능 활성화).
     */
    public final static boolean CPU_MONITOR_ENABLE = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.server.cpumonitor.enabled", false);
    /**
     * Read even when CPU monitoring is disabled, because static initialization evaluates every
     * field. The default is 60000.
     */
    public final static long CPU_MONITOR_INTERVAL = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.server.cpumonitor.interval", 60000);

    /**
     * Process CPU monitoring has its own enable flag, interval (default 2000) and ratio (default
     * 0.8), separate from the system CPU monitor above.
     */
    public final static boolean PROCESS_CPU_MONITOR_ENABLE = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.server.process.cpumonitor.enabled", false);
    public final static long PROCESS_CPU_MONITOR_INTERVAL = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.server.process.cpumonitor.interval", 2000L);
    public final static double PROCESS_CPU_MONITOR_RATIO = JeusBootstrapPropertyValues.getDoubleSystemProperty("jeus.server.process.cpumonitor.ratio", 0.8);


    /**
     * 시스템의 free 메모리 비율을 가져오는 것을 활성화시킴 (limit 기능 활성화).
     */
    public final static boolean MEMORY_MONITOR_ENABLE = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.server.memorymonitor.enabled", false);

    /**
     * Available RAM을 가져오는 주기.
     */
    public final static long MEMORY_MONITOR_INTERVAL = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.server.memorymonitor.interval", 2000); // 2 sec

    /**
     * Available RAM이 MEMORY_MONITOR_RATIO값 이하의 비율로 지속되는 시간.
     */
    public final static long MEMORY_MONITOR_DURATION = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.server.memorymonitor.duration", 60000); // 60 sec

    /**
     * Available RAM의 비율.
     */
    public final static double MEMORY_MONITOR_RATIO = JeusBootstrapPropertyValues.getDoubleSystemProperty("jeus.server.memorymonitor.ratio", 0.8);

    /**
     * Concurrent socket number of the Domain Administration Server
     */
    public final static int DAS_CONCURRENT_SOCKET_NUM = getIntSystemProperty("jeus.domainadminserver.deploy.socket", 100);

    /**
     * Concurrent socket number of the Managed Server
     */
    public final static int MS_CONCURRENT_SOCKET_NUM = getIntSystemProperty("jeus.managedserver.deploy.socket", 5);

    /**
     * Whether or not to suppress the JVM system log.
     * If true, JVM system out/err is not printed to the logfile.
     */
    public final static boolean NO_LOGGING_JVM = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.server.nologging.jvmlog", false);

    /**
     * This property chooses to start web admin process background or foreground.
     * - The default is true, which starts background.
     */
    public final static boolean BACKGROUND_WEBADMIN =
            JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.domainadminserver.webadmin.background.deploy", true);

    /**
     * This is the property to set the number of configuration files to be backed up.
     * The default is 50, which means that when modifying the configuration, the number of configuration files to be backed up is 50.
     */
    public final static int CONFIG_FILE_BACKUP_SIZE =
            JeusBootstrapPropertyValues.getIntSystemProperty("jeus.server.configfile.backup.size", 50);

    /**
     * This property indicates that we can restart the server when the usable memory runs low.
     */
    public static final boolean ENABLE_RESTART_SERVER_IN_MEMORY_SERVICE =
            JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.server.enable.restart.in.memory.shortage", true);

    /**
     * Heap dump options used by the memory monitor service.
     */
    public static final String JMAP_OPTION =
            JeusBootstrapPropertyValues.getSystemProperty("jeus.server.heapdump.option.memory.monitor.service", null);
}
