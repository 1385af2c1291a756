package jeus.util.properties;

import jeus.util.JeusProperties;

/**
 * Settings of the SNMP agent, read once at class initialization.
 */
public class JeusSnmpProperties extends JeusProperties {
    /**
     * Whether the agent numbers the MBeans anew at each request (true) or once when it starts,
     * in which case it is also bound in naming as "SnmpAgent".
     */
    public static final boolean DYNAMIC_OID = getBooleanSystemProperty("jeus.snmp.dynamic-oid", true);

    /**
     * The object identifier under which the agent answers.
     */
    public static final String BASE_OID = getSystemProperty("jeus.snmp.oid", "1.3.6.1.3.9736");

    /**
     * The community that requests must carry.
     */
    public static final String COMMUNITY = getSystemProperty("jeus.snmp.community", "public");
}
