package jeus.util.properties;

import jeus.util.JeusBootstrapProperties;

/**
 * Logging settings, read once at class initialization through helpers inherited from
 * JeusBootstrapProperties. All flags default to false. LOGGING_FORMATTER_LEVEL_TYPE has no default
 * value, and its own comment says a null value means the formatter's default applies.
 */
public class JeusLoggerProperties extends JeusBootstrapProperties {
    /**
     * The jeus proxy handler close debug log.
     */
    public final static boolean DEBUG_HANDLER_CLOSE = getBooleanSystemProperty(
            "jeus.logging.printStackForHandlerClose", false);

    /**
     * Use <code>java.util.Locale</code>.
     */
    public static final boolean USE_LOCALE_ERR_MSG = getBooleanSystemProperty(
            "jeus.logging.useLocalMessage", false);

    /**
     * Set whether to use the old version or not when JeusException serialVersionUID is generated.
     * If this value is true, the old serialVersionUID generation is used to maintain compatibility with the old version.
     */
    public static final boolean JEUSEXCEPTION_USEOLDSERIALVERSIONUID =
            getBooleanSystemProperty("jeus.util.JeusException.useOldSerialVersionUID", false);

    /**
     * In SimpleFormatter, it is determined whether to display the Java Level or to display the JEUS Level.
     * When the value is null, the default is followed.
     */
    public final static String LOGGING_FORMATTER_LEVEL_TYPE =
            getSystemProperty("jeus.logging.formatter.level-type");
}
