/*
 * Reads product-wide switches once at class initialization through the inherited system-property
 * getters, which also mark each name as read for the missing-property report.
 */
package jeus.util;

public class JeusProperties extends JeusBootstrapProperties {
    public static final boolean PRINT_SYSTEM_PROPERTIES = getBooleanSystemProperty(
            "jeus.print.properties", false);

    public static final boolean PRINT_SYSTEM_PROPERTIES_SINCE_7 = getBooleanSystemProperty(
            "jeus.print-system-properties", false);

    public static final String DOMAIN_NAME_KEY = "jeus.domain.name";
    /**
     * Null when jeus.domain.name is unset or cannot be read.
     */
    public static final String DOMAIN_NAME = getSystemProperty(DOMAIN_NAME_KEY);

    public static final boolean CTS_ENABLED = getBooleanSystemProperty("jeus.cts", false);

    public static final String WEBADMIN_DEFAULT_LOCALE = getSystemProperty("jeus.tool.webadmin.locale.language", null);
}
