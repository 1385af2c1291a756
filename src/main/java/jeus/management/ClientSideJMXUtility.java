package jeus.management;

import java.io.IOException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import jeus.util.message.JeusMessage_JMX;

/**
 * Object name helpers that need nothing of the server, so clients can use them too.
 */
public class ClientSideJMXUtility {
	/**
	 * A pattern matching every name that has the given keys, whatever other keys it has.
	 */
	public static ObjectName getPatternedObjectName(String domain, Hashtable table) throws MalformedObjectNameException {
		StringBuilder name = new StringBuilder(domain).append(':');
		for (Object o : table.entrySet()) {
			java.util.Map.Entry entry = (java.util.Map.Entry) o;
			name.append(entry.getKey()).append('=').append(entry.getValue()).append(',');
		}
		return new ObjectName(name.append('*').toString());
	}

	/**
	 * The one JEUS MBean with the keys of table. None or several matches fail.
	 */
	public static ObjectName queryObjectNameWithTable(MBeanServerConnection connection, Hashtable table)
			throws JeusManagementException {
		ObjectName queryName;
		try {
			queryName = getPatternedObjectName("JEUS", table);
		} catch (MalformedObjectNameException e) {
			throw new JeusManagementException("failed to make the ObjectName", e);
		}

		Set<ObjectName> names;
		try {
			names = connection.queryNames(queryName, null);
		} catch (IOException e) {
			throw new JeusManagementException("failed to query : " + queryName, e);
		}
		if (names.size() > 1) {
			throw new JeusManagementException(JeusMessage_JMX.JMX_140, queryName);
		}
		if (names.isEmpty()) {
			throw new JeusManagementException("no MBean matches " + queryName);
		}
		return names.iterator().next();
	}

	public static String[] getAsStringArray(Collection names) {
		String[] result = new String[names.size()];
		Iterator it = names.iterator();
		for (int i = 0; i < result.length; i++) {
			result[i] = String.valueOf(it.next());
		}
		return result;
	}

	public static String getJ2eeType(ObjectName name) {
		return name.getKeyProperty("j2eeType");
	}

	public static String getJeusType(ObjectName name) {
		return name.getKeyProperty("jeusType");
	}
}
