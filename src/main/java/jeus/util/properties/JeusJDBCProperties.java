package jeus.util.properties;

import jeus.util.JeusProperties;

/**
 * JDBC settings, read once at class initialization. Every flag defaults to false except
 * APPLY_REMAINING_TRANSACTION_TIMEOUT, which defaults to true.
 */
public class JeusJDBCProperties extends JeusProperties {
    /**
     * Whether or no to print the trace for Sybase JDBC debugging
     */
    public final static boolean SYBASE_DEBUG =
            getBooleanSystemProperty("jeus.jdbc.debug.sybase", false);

    /**
     * Whether use after close is enabled.
     */
    public final static boolean ENABLE_USE_AFTER_CLOSE =
            getBooleanSystemProperty("jeus.jdbc.blackbox.enableAfterClose", false);

    public static final boolean IGNORE_XA_END_ERROR =
            getBooleanSystemProperty("jeus.jdbc.ignore-xa-end-error", false);

    public static final boolean APPLY_REMAINING_TRANSACTION_TIMEOUT =
            getBooleanSystemProperty("jeus.jdbc.apply-remaining-tx-timeout", true);
}
