/*
 * Serves SNMP GET and GETNEXT requests for one server's MBeans over UDP, between start and stop.
 * Each request builds a sorted table that maps object identifiers to Cells. Each MBean gets a cell
 * with its name, and each readable simple attribute gets a name cell and a value cell; the value
 * is read only when answered. The table lookups run under the code subject, which is logged in
 * before them and logged out afterwards. Runtime failures become genErr, while requests of another
 * type or with another community get no answer. Subclasses may override table() to fix the
 * numbering.
 */
package jeus.management.snmp.agent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import jeus.descriptor.jeusserver.JMXManagerDescriptor;
import jeus.management.JMXConstants;
import jeus.management.snmp.util.SnmpConstant;
import jeus.security.base.SecurityCommonService;
import jeus.util.logging.JeusLogger;
import jeus.util.properties.JeusJMXPropertyValues;
import jeus.util.properties.JeusSnmpProperties;

/**
 * The SNMP agent (v2c GET and GETNEXT) over the MBeans of one server, laid out as
 * {@link SnmpConstant} says. The MBeans are numbered anew at each request, so the numbers follow
 * MBeans as they come and go; values are read, as the server code, when asked for.
 */
public class SnmpAgentImpl implements SnmpAgent, CommandResponder {
	private static final JeusLogger logger = (JeusLogger) JeusLogger.getLogger("jeus.management.snmp");

	/**
	 * Requests whose community bytes differ from these are dropped.
	 */
	private static final byte[] COMMUNITY = JeusSnmpProperties.COMMUNITY.getBytes();

	private final int port;
	/**
	 * table() uses this in its query, so it must be set, by the constructor or by setMbeanName,
	 * before the first request.
	 */
	private String jmxManagerName;
	private Snmp snmp;

	/**
	 * @param jmxManagerId the server whose MBeans are served; null takes it from the agent's MBean
	 *                     name
	 */
	public SnmpAgentImpl(int port, JMXManagerDescriptor desc, String jmxManagerId) {
		this.port = port;
		this.jmxManagerName = jmxManagerId;
	}

	public void setMbeanName(ObjectName name) {
		// A value given to the constructor is kept; setMbeanName only fills in a missing one.
		if (jmxManagerName == null) {
			jmxManagerName = name.getKeyProperty(JMXConstants.JMX_MANAGER_KEY);
		}
	}

	public synchronized void start() throws IOException {
		DefaultUdpTransportMapping transport = new DefaultUdpTransportMapping(new UdpAddress(port));
		snmp = new Snmp(transport);
		// The responder is added before listen() so that every request received has a handler.
		snmp.addCommandResponder(this);
		snmp.listen();
	}

	public synchronized void stop() throws IOException {
		// The null check makes a stop before start, or a second stop, do nothing.
		if (snmp != null) {
			snmp.close();
			snmp = null;
		}
	}

	/**
	 * The cells served, by object identifier.
	 */
	protected SortedMap<OID, Cell> table() {
		SortedMap<OID, Cell> table = new TreeMap<OID, Cell>();
		MBeanServer mbs = JeusJMXPropertyValues.mBeanServer;
		List<ObjectName> names;
		try {
			names = new ArrayList<ObjectName>(mbs.queryNames(
					new ObjectName(JMXConstants.DOMAIN_NAME + ":" + JMXConstants.JMX_MANAGER_KEY + "=" + jmxManagerName + ",*"), null));
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
		// Sorting the names makes the row numbers deterministic: for MBeans A and B, A is row 1
		// and B row 2. A newly registered name that sorts before them shifts both down by one.
		Collections.sort(names);
		for (int i = 0; i < names.size(); i++) {
			ObjectName name = names.get(i);
			MBeanAttributeInfo[] attributes;
			try {
				attributes = mbs.getMBeanInfo(name).getAttributes();
			} catch (JMException e) {
				// An MBean that cannot be introspected is skipped but still uses up its row
				// number, so its row is left empty.
				continue;
			}
			// Sorting by name gives each attribute the same index for a given set of attributes.
			Arrays.sort(attributes, new Comparator<MBeanAttributeInfo>() {
				public int compare(MBeanAttributeInfo a, MBeanAttributeInfo b) {
					return a.getName().compareTo(b.getName());
				}
			});
			// For the second MBean (i = 1) the key is BASE_OID.MBEAN_NAME_COLUMN.2; its third
			// served attribute gets ATTRIBUTE_NAME_COLUMN.2.3 and ATTRIBUTE_VALUE_COLUMN.2.3.
			table.put(oid(SnmpConstant.MBEAN_NAME_COLUMN, i + 1), new Cell(null, name.getCanonicalName()));
			int j = 0;
			for (MBeanAttributeInfo attribute : attributes) {
				if (attribute.isReadable() && isSimple(attribute.getType())) {
					// j counts only served attributes, so skipped attributes leave no gaps in the
					// attribute index.
					j++;
					table.put(oid(SnmpConstant.ATTRIBUTE_NAME_COLUMN, i + 1, j), new Cell(null, attribute.getName()));
					table.put(oid(SnmpConstant.ATTRIBUTE_VALUE_COLUMN, i + 1, j), new Cell(name, attribute.getName()));
				}
			}
		}
		return table;
	}

	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		// Requests that are not GET or GETNEXT, or that carry another community, are dropped
		// without any response.
		if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT)
				|| !Arrays.equals(COMMUNITY, event.getSecurityName())) {
			return;
		}
		// The response starts as a copy of the request, so it keeps the request's bindings, which
		// are then filled in place.
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		// The code subject is logged in before the table is built and logged out in the finally
		// block, so the logout runs even when the request ends in genErr.
		SecurityCommonService.loginCodeSubjectWithRuntimeException();
		try {
			SortedMap<OID, Cell> table = table();
			for (VariableBinding binding : response.getVariableBindings()) {
				if (request.getType() == PDU.GET) {
					Cell cell = table.get(binding.getOid());
					// For GET, an unknown identifier and an unreadable attribute both answer
					// noSuchInstance.
					Variable value = cell == null ? null : cell.read();
					binding.setVariable(value == null ? Null.noSuchInstance : value);
				} else {
					// endOfMibView stays only if no readable cell follows the requested
					// identifier.
					binding.setVariable(Null.endOfMibView);
					for (Map.Entry<OID, Cell> entry : table.tailMap(binding.getOid()).entrySet()) {
						// tailMap includes the requested identifier itself, so that entry is
						// skipped, and unreadable cells are skipped as well, so the walk moves on
						// to the next readable cell.
						Variable value = entry.getKey().equals(binding.getOid()) ? null : entry.getValue().read();
						if (value != null) {
							binding.setOid(entry.getKey());
							binding.setVariable(value);
							break;
						}
					}
				}
			}
		} catch (RuntimeException e) {
			logger.log(Level.FINE, "SNMP request failed", e);
			// genErr is set, but the bindings filled before the failure keep their values.
			response.setErrorStatus(PDU.genErr);
		} finally {
			SecurityCommonService.logoutWithRuntimeException();
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
			// The event is marked processed only after the response has been sent.
			event.setProcessed(true);
		} catch (MessageException e) {
			logger.log(Level.FINE, "SNMP response failed", e);
		}
	}

	/**
	 * Appends each index to BASE_OID, e.g. oid(c, 2, 3) gives BASE_OID.c.2.3.
	 */
	private static OID oid(int... index) {
		OID oid = new OID(SnmpConstant.BASE_OID);
		for (int i : index) {
			oid.append(i);
		}
		return oid;
	}

	/**
	 * Primitives, their wrappers and strings.
	 */
	private static boolean isSimple(String type) {
		// A type name without a dot is a primitive such as "int", unless it starts with "[" as an
		// array descriptor does. A dotted name must fully match String or a java.lang wrapper, so
		// "java.util.Date" and "[Ljava.lang.String;" are not served.
		return type.indexOf('.') < 0 ? !type.startsWith("[") : type.matches("java\\.lang\\.(String|Boolean|Character|Byte|Short|Integer|Long|Float|Double)");
	}

	/**
	 * A fixed text, or an attribute of an MBean that is read when asked for.
	 */
	static class Cell {
		private final ObjectName mbean;
		private final String text;

		Cell(ObjectName mbean, String text) {
			this.mbean = mbean;
			this.text = text;
		}

		/**
		 * The value, or null when the attribute cannot be read.
		 */
		Variable read() {
			if (mbean == null) {
				return new OctetString(text);
			}
			Object value;
			try {
				value = JeusJMXPropertyValues.mBeanServer.getAttribute(mbean, text);
			} catch (Exception e) {
				// Any failure to read, such as an MBean that is no longer registered, gives null;
				// GET reports that as noSuchInstance and GETNEXT skips the cell.
				return null;
			}
			// Counter64 is unsigned, so only non-negative longs use it. Everything else becomes
			// text, e.g. -5L gives "-5", true gives "true" and null gives "null".
			if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
				return new Integer32(((Number) value).intValue());
			}
			if (value instanceof Long && (Long) value >= 0) {
				return new Counter64((Long) value);
			}
			return new OctetString(String.valueOf(value));
		}
	}
}
