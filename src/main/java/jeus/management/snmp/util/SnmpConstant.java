package jeus.management.snmp.util;

import org.snmp4j.smi.OID;

import jeus.util.properties.JeusSnmpProperties;

/**
 * The layout of what the SNMP agent answers. Below {@link #BASE_OID} it serves one table of the
 * server's MBeans, indexed by MBean i (1-based, in object name order) and readable attribute j
 * (1-based, in attribute name order): column 1.i is the object name, 2.i.j the name of
 * attribute j and 3.i.j its value.
 */
public class SnmpConstant {
	public static final boolean IS_DYNAMIC_SNMP_OID = JeusSnmpProperties.DYNAMIC_OID;

	public static final OID BASE_OID = new OID(JeusSnmpProperties.BASE_OID);

	public static final int MBEAN_NAME_COLUMN = 1;
	public static final int ATTRIBUTE_NAME_COLUMN = 2;
	public static final int ATTRIBUTE_VALUE_COLUMN = 3;
}
