/*
 * Reads transaction-manager settings from system properties into public static final constants,
 * each with a fallback value passed to its getter. The reads happen once, when the class is
 * initialized, so later changes to the properties do not reach these fields. After every field is
 * set, the static block logs the values of reliableRegistration and forcedRegister.
 */
package jeus.util.properties;

import jeus.util.JeusBootstrapProperties;
import jeus.util.JeusBootstrapPropertyValues;
import jeus.util.logging.JeusLogger;
import jeus.util.message.JeusMessage_TM3;

public class JeusTMProperties extends JeusBootstrapProperties {
    public static final boolean forcedRegister = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.tm.forcedReg", true);
    public static final boolean reliableRegistration = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.tm.checkReg", true);
    public static final boolean DISABLE_JOIN = getBooleanSystemProperty("jeus.tm.disableJoin", false);
    /**
     * 30 * 60 * 1000 is 1,800,000, which is thirty minutes in milliseconds. The check interval on
     * the next line uses the same default.
     */
    public static final long COORDINATOR_DESTROY_TIMEOUT = getLongSystemProperty("jeus.tm.destroy-timeout", 30 * 60 * 1000);
    public static final long COORDINATOR_DESTROY_TIMEOUT_CHECK_INTERVAL = getLongSystemProperty("jeus.tm.destroy-timeout-check-interval", 30 * 60 * 1000);
    public static final String NAT_PROPERTIES_PATH = JeusBootstrapPropertyValues.getSystemProperty("jeus.tm.net.address-mapping-properties", null, null);
    public final static String PROFILE_LISTENER_CLASSES = JeusBootstrapPropertyValues.getSystemProperty("jeus.tm.profile.classes", null, null);
    /**
     * Holds three delimiter characters, comma, semicolon and space, as a set kept beside
     * PROFILE_LISTENER_CLASSES.
     */
    public static final String PROFILE_LISTENER_CLASSES_DELIMITERS = ",; ";
    public static final boolean RECALCULATED_TIMEOUT = getBooleanSystemProperty("jeus.tm.propagation.recalculated-timeout", false);
    public static final boolean USE_2PC_ALWAYS = getBooleanSystemProperty("jeus.tm.use-2pc-always", false);
    /**
     * Only the presence of the property matters. This is true whenever getSystemProperty returns a
     * non-null value, so a value such as "false" still turns it on.
     */
    public static final boolean NO_LOGGING = (getSystemProperty("jeus.tm.noLogging") != null);
    public static final boolean REMOVE_INCOMPLETE_TX = getBooleanSystemProperty("jeus.tm.removeIncompleteTx", false);
    public static final int RECOVERY_RETRIAL = getIntSystemProperty("jeus.tm.recoveryTrial", 30);
    public static final long RECOVERY_INTERVAL = getLongSystemProperty("jeus.tm.recoveryInterval", 120000);
    public static final long OTS_REPLAY_INTERVAL = getLongSystemProperty("jeus.tm.ots.replayInterval", 10000);
    public static final long otsDecisionTO = getLongSystemProperty("jeus.tm.ots.decisionTO", 60000);
    public static final boolean NOT_USE_TM = getBooleanSystemProperty("jeus.tm.not_use", false);
    public static final String TM_VERSION = JeusBootstrapPropertyValues.getSystemProperty("jeus.tm.version", "client");
    public static final int CLIENT_SPECIFIED_PORT = getIntSystemProperty("jeus.tm.port", 0);
    public static final int TMSERVER_FOR_CLIENT_OFFSET = 20;

    public static final int tmMin = JeusBootstrapPropertyValues.getIntSystemProperty("jeus.tm.tmMin", 2);
    public static final int tmMax = JeusBootstrapPropertyValues.getIntSystemProperty("jeus.tm.tmMax", 30);
    public static final boolean isNonBlocking = JeusBootstrapPropertyValues.getBooleanSystemProperty("jeus.tm.usenio", true);
    /**
     * The timeout defaults are 600000, 120000, 60000, 240000 and 120000 from activeTO through
     * recoveryTO. In milliseconds, 600000 is ten minutes.
     */
    public static final long activeTO = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.tm.activeto", 600000);
    public static final long prepareTO = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.tm.prepareto", 120000);
    public static final long preparedTO = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.tm.preparedto", 60000);
    public static final long commitTO = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.tm.committo", 240000);
    public static final long recoveryTO = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.tm.recoveryto", 120000);
    /**
     * 86400000 is twenty-four hours in milliseconds.
     */
    public static final long uncompletedTO = JeusBootstrapPropertyValues.getLongSystemProperty("jeus.tm.uncompletedto", 86400000);
    public static final String TX_LOG_DIR = JeusBootstrapPropertyValues.getSystemProperty("jeus.tm.logdir", "tmlog", "tmlog");


    /**
     * This field must stay above the static block. Static initializers run in source order, so if
     * it were declared after the block, logger would still be null when the block runs.
     */
    private static transient JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.transaction");

    static {
        // Each message is logged only if its level is enabled. The block runs once per class load,
        // after reliableRegistration and forcedRegister have already been read.
        if (logger.isLoggable(JeusMessage_TM3._5417_LEVEL)) {
            logger.logp(JeusMessage_TM3._5417_LEVEL, "TMServer", "getEnvironments",
                    JeusMessage_TM3._5417, reliableRegistration);
        }
        if (logger.isLoggable(JeusMessage_TM3._5418_LEVEL)) {
            logger.logp(JeusMessage_TM3._5418_LEVEL, "TMServer", "getEnvironments",
                    JeusMessage_TM3._5418, forcedRegister);
        }
    }
}
