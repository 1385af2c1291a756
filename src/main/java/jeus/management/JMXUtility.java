/*
 * Static helpers that find JEUS management MBeans over an MBeanServerConnection and wrap them in
 * typed proxies. Most query methods fill a Hashtable of ObjectName key properties such as
 * j2eeType, jeusType and name. They turn that table into a pattern under the JEUS domain with the
 * inherited getPatternedObjectName, then pass it to queryNames, either directly or through the
 * inherited queryObjectNameWithTable or the local queryObjectNameArrayWithTable. A null optional
 * argument adds no key, which widens the match; a server name usually goes under both the
 * J2EEServer and JMXManager keys. The found names feed getProxy and the two per-server proxy map
 * builders, while the remaining helpers build or read ObjectName strings and treat a key whose
 * text is "null" as missing.
 */
package jeus.management;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.enterprise.deploy.spi.TargetModuleID;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.Query;
import javax.management.QueryExp;
import javax.management.ReflectionException;
import javax.management.StringValueExp;
import javax.management.ValueExp;

import jeus.management.j2ee.J2EEServerMBean;
import jeus.server.identity.JeusEngineType;
import jeus.server.service.internal.ConfigurationManagerAgentServiceMBean;
import jeus.util.JeusRuntimeException;
import jeus.util.message.JeusMessage_JMX;

/**
 * Every member is static and the class has no fields, so each method depends only on its arguments
 * and the connection it is given.
 */
public class JMXUtility extends ClientSideJMXUtility {

	/**
	 * Runs one key-pattern query for each of five bean kinds (entity, stateful, stateless,
	 * message-driven and singleton) and unions the results. Because they collect into a Set, a
	 * name returned by two queries appears once. Any of serverName, EJBModuleName and beanName may
	 * be null to leave that key open, and a failure in any one of the five queries aborts the
	 * whole call.
	 */
	public static ObjectName[] queryEJBs(MBeanServerConnection utility, String serverName, String EJBModuleName, String beanName)
			throws JeusManagementException {
		Set<ObjectName> names = queryEjbs(utility, serverName, EJBModuleName, beanName, "EntityBean");
		names.addAll(queryEjbs(utility, serverName, EJBModuleName, beanName, "StatefulSessionBean"));
		names.addAll(queryEjbs(utility, serverName, EJBModuleName, beanName, "StatelessSessionBean"));
		names.addAll(queryEjbs(utility, serverName, EJBModuleName, beanName, "MessageDrivenBean"));
		names.addAll(queryEjbs(utility, serverName, EJBModuleName, beanName, "SingletonSessionBean"));
		return names.toArray(new ObjectName[names.size()]);
	}

	/**
	 * Builds the pattern from whichever arguments are non-null and returns the raw queryNames
	 * result. With every argument null it throws IllegalArgumentException before any query is
	 * sent.
	 */
	private static Set<ObjectName> queryEjbs(MBeanServerConnection utility, String serverName, String moduleName, String beanName, String beanType)
			throws JeusManagementException {
		if (beanType == null && moduleName == null && serverName == null && beanName == null) {
			throw new IllegalArgumentException("all parameters are null");
		}
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (beanType != null) {
			table.put("j2eeType", beanType);
		}

		if (moduleName != null) {
			table.put("EJBModule", moduleName);
		}

		// The server name is written under two keys, so only MBeans whose J2EEServer and
		// JMXManager values both equal serverName match.
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}

		if (beanName != null) {
			table.put("name", beanName);
		}

		ObjectName queryName = null;
		try {
			queryName = getPatternedObjectName("JEUS", table);
		} catch (MalformedObjectNameException e) {
			// The message reports only the module and bean names, not the bean type or server.
			throw new JeusManagementException(JeusMessage_JMX.JMX_55, new String[] { moduleName, beanName }, e);
		}

		try {
			// A null query expression applies no attribute filter, so the key pattern alone
			// decides; no match gives an empty set, not an exception.
			return utility.queryNames(queryName, null);
		} catch (IOException e) {
			throw new JeusManagementException("failed to query EJBs : " + queryName, e);
		}
	}

	/**
	 * Matches the J2EEServer MBean whose name and JMXManager keys both equal serverName. A null
	 * serverName leaves both keys open, so the MBean of any server can match. How zero or several
	 * matches are handled is decided by the inherited queryObjectNameWithTable.
	 */
	public static ObjectName queryJ2EEServer(MBeanServerConnection utility, String serverName) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "J2EEServer");
		if (serverName != null) {
			table.put("name", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Matches by j2eeType and an optional name only; no server key is added to this pattern.
	 */
	public static ObjectName queryJ2EEDomain(MBeanServerConnection utility, String domainName) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "J2EEDomain");
		if (domainName != null) {
			table.put("name", domainName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * serverName is required. It is put into the Hashtable unconditionally, and Hashtable rejects
	 * null values with a NullPointerException. The service is found through its name key, not
	 * through J2EEServer.
	 */
	public static ObjectName queryConfigurationManagerAgentService(MBeanServerConnection utility, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "ConfigurationManagerAgentService");
		table.put("name", serverName);
		table.put("JMXManager", serverName);
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Same lookup as the agent service, for jeusType ConfigurationManager; serverName is required
	 * here for the same Hashtable reason.
	 */
	public static ObjectName queryConfigurationManager(MBeanServerConnection utility, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "ConfigurationManager");
		table.put("name", serverName);
		table.put("JMXManager", serverName);
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * The server goes under J2EEServer instead of name, and serverName is required because
	 * Hashtable rejects a null value. queryEJBEngineWithNullReturn is the variant that accepts
	 * null.
	 */
	public static ObjectName queryEJBEngine(MBeanServerConnection utility, String serverName) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "EJBEngine");
		table.put("J2EEServer", serverName);
		table.put("JMXManager", serverName);
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Runs the query itself instead of delegating, so it can return null when nothing matches;
	 * more than one match still throws JMX_140.
	 */
	public static ObjectName queryEJBEngineWithNullReturn(MBeanServerConnection utility, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "EJBEngine");
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}

		ObjectName queryName = null;
		try {
			queryName = getPatternedObjectName("JEUS", table);
		} catch (MalformedObjectNameException e) {
			throw new JeusManagementException("failed to make the ObjectName", e);
		}

		Set<ObjectName> names;
		try {
			names = utility.queryNames(queryName, null);
		} catch (IOException e) {
			throw new JeusManagementException("failed to query : " + queryName, e);
		}

		// With a null serverName the pattern has no server key, so several engines can match; the
		// method then throws instead of picking one.
		if (names.size() > 1) {
			throw new JeusManagementException(JeusMessage_JMX.JMX_140, queryName);
		}

		if (names.size() == 0) {
			return null;
		}

		return names.iterator().next();
	}

	/**
	 * Generic lookup that reports problems as IOException or JeusRuntimeException instead of
	 * JeusManagementException. jeus_type takes precedence over j2ee_type. The attribute filter is
	 * applied only when attribute_name and attribute_value are both non-null.
	 */
	public static ObjectName[] queryMBean(MBeanServerConnection msc, String serverName, String j2ee_type, String jeus_type,
			String name_key, String attribute_name, String attribute_value) throws IOException {
		// check ObjectName key descriptor
		if (name_key == null && jeus_type == null && j2ee_type == null && serverName == null) {
			throw new JeusRuntimeException("all parameters are null");
		}

		Hashtable<String, String> table = new Hashtable<String, String>();
		if (name_key != null) {
			table.put("name", name_key);
		}

		// When jeus_type is given, j2eeType is forced to JeusService and any j2ee_type argument is
		// ignored.
		if (jeus_type == null) {
			if (j2ee_type != null) {
				table.put("j2eeType", j2ee_type);
			}
		} else {
			table.put("jeusType", jeus_type);
			table.put("j2eeType", "JeusService");
		}

		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}

		ObjectName queryName = null;
		try {
			queryName = getPatternedObjectName("JEUS", table);
		} catch (MalformedObjectNameException e) {
			// Only name_key is passed to the message, whatever key made the pattern malformed.
			throw new JeusRuntimeException(JeusMessage_JMX.JMX_59, name_key);
		}

		// check MBean attribute descriptor
		QueryExp exp = null;
		if (attribute_name != null && attribute_value != null) {
			// Query.match does wildcard matching, so the value is wrapped in asterisks to match
			// anywhere in the attribute. For example, attribute_value "pool" becomes "*pool*",
			// which matches the attribute text "jdbcpool1".
			exp = Query.match(Query.attr(attribute_name), Query.value("*" + attribute_value + "*"));
		}

		// The array follows the set's iteration order, which carries no meaning; an empty array
		// means no match.
		Set<ObjectName> names = msc.queryNames(queryName, exp);
		ObjectName[] result = new ObjectName[names.size()];
		return names.toArray(result);
	}

	/**
	 * The server goes under name and JMXManager, not J2EEServer; with a null serverName the
	 * service of any server can match.
	 */
	public static ObjectName queryJNDIResourceService(MBeanServerConnection utility, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "JNDIResourceService");
		if (serverName != null) {
			table.put("name", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * No server key is added, so the pattern can match any DomainApplicationManagementService
	 * visible through this connection.
	 */
	public static ObjectName queryDomainDeploymentService(MBeanServerConnection utility) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "DomainApplicationManagementService");
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Matched by j2eeType and jeusType alone, with no server or name key.
	 */
	public static ObjectName queryDeploymentPlanManagementService(MBeanServerConnection utility)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "DeploymentPlanManagementService");
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Also server-independent: only the two type keys narrow the pattern.
	 */
	public static ObjectName queryServerDeploymentService(MBeanServerConnection utility) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "ServerDeploymentService");
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Finds the JVM MBean of a server; a null serverName leaves the server keys open.
	 */
	public static ObjectName queryJVM(MBeanServerConnection utility, String serverName) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JVM");
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Returns every matching session manager as an array, possibly several for one server; the
	 * array is empty when none match.
	 */
	public static ObjectName[] querySessionManagerMo(MBeanServerConnection utility, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "SessionManager");
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameArrayWithTable(utility, table);
	}

	/**
	 * With a null clusterName every server matches; else only those whose ClusterName attribute
	 * names the cluster.
	 */
	public static ObjectName[] queryJ2EEServers(MBeanServerConnection utility, String clusterName) throws JeusManagementException {
		// The key pattern fixes only j2eeType. The optional Query.eq filter is evaluated on the
		// MBean server against each server MBean's ClusterName attribute and keeps only exact
		// matches.
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "J2EEServer");
		return queryObjectNameArrayWithTable(utility, table,
				clusterName == null ? null : Query.eq(Query.attr("ClusterName"), Query.value(clusterName)));
	}

	/**
	 * Looks up each listed server in turn, so the result has one entry per list element in the
	 * list's order, and a repeated server name gives a repeated entry. A failed lookup aborts the
	 * whole call.
	 */
	public static ObjectName[] queryJ2EEServers(MBeanServerConnection utility, List<String> servers)
			throws JeusManagementException {
		Vector<ObjectName> objectNames = new Vector<ObjectName>();
		for (String serverName : servers) {
			objectNames.add(queryJ2EEServer(utility, serverName));
		}
		return objectNames.toArray(new ObjectName[objectNames.size()]);
	}

	/**
	 * Returns the JCA resource MBeans as an array; with a null serverName those of every server
	 * visible through the connection are included.
	 */
	public static ObjectName[] queryJCAResourceInternals(MBeanServerConnection utility, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JCAResource");
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameArrayWithTable(utility, table);
	}

	/**
	 * The pool is found by its name key and the server only by JMXManager; unlike the resource
	 * lookups, no J2EEServer key is added.
	 */
	public static ObjectName queryJCAConnectionFactory(MBeanServerConnection utility, String serverName, String poolId)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JCAConnectionFactory");
		if (poolId != null) {
			table.put("name", poolId);
		}
		if (serverName != null) {
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Demands exactly one match. Each argument is optional, but they may not all be null. No match
	 * throws JMX_122 naming the server and several matches throw JMX_56, so a returned value is
	 * never null.
	 */
	public static ObjectName queryJMSResource(MBeanServerConnection utility, String serverName, String name, String j2eeType,
			String jeusType) throws IOException {
		if (name == null && jeusType == null && j2eeType == null && serverName == null) {
			throw new JeusRuntimeException("all parameters are null");
		}

		Hashtable<String, String> table = new Hashtable<String, String>();
		if (name != null) {
			table.put("name", name);
		}
		if (jeusType != null) {
			table.put("jeusType", jeusType);
		}
		if (j2eeType != null) {
			table.put("j2eeType", j2eeType);
		}
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}

		ObjectName queryName = null;
		try {
			queryName = getPatternedObjectName("JEUS", table);
		} catch (MalformedObjectNameException e) {
			// JMX_56 is used both for a malformed pattern and for an ambiguous match below.
			throw new JeusRuntimeException(JeusMessage_JMX.JMX_56);
		}

		// An IOException from the query propagates as declared, not wrapped.
		Set names = utility.queryNames(queryName, null);
		if (names.size() > 1) {
			throw new JeusRuntimeException(JeusMessage_JMX.JMX_56);
		} else if (names.size() == 0) {
			throw new JeusRuntimeException(JeusMessage_JMX.JMX_122, serverName);
		}

		return (ObjectName) names.iterator().next();
	}

	/**
	 * Single JTA resource of a server; a null serverName drops the server keys.
	 */
	public static ObjectName queryJTAResource(MBeanServerConnection utility, String serverName) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JTAResource");
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * No server key, so the JTA resources of every server visible through the connection are
	 * returned.
	 */
	public static ObjectName[] queryJTAResources(MBeanServerConnection utility) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JTAResource");
		return queryObjectNameArrayWithTable(utility, table);
	}

	/**
	 * The TargetModuleID's module ID string is parsed as an ObjectName, so it must use ObjectName
	 * syntax. Otherwise MalformedObjectNameException is thrown before any remote call, and
	 * exceptions from invoke propagate unchanged.
	 */
	public static Object invokeWithTargetModuleID(MBeanServerConnection msc, TargetModuleID moduleId,
			String invokeMethod, Object[] param, String[] types) throws MalformedObjectNameException, ReflectionException,
			IOException, MBeanException, InstanceNotFoundException {
		ObjectName obName = new ObjectName(moduleId.getModuleID());
		return msc.invoke(obName, invokeMethod, param, types);
	}

	/**
	 * Same parsing rule as invokeWithTargetModuleID, followed by a single remote attribute read.
	 */
	public static Object getAttributeWithTargetModuleID(MBeanServerConnection msc, TargetModuleID moduleId,
			String attributeName) throws MalformedObjectNameException, ReflectionException, IOException,
			InstanceNotFoundException, MBeanException, AttributeNotFoundException {
		ObjectName obName = new ObjectName(moduleId.getModuleID());
		return msc.getAttribute(obName, attributeName);
	}

	/**
	 * A null engineType leaves jeusType open, so any JeusService of the server may match.
	 * convertToMBeanValue throws IllegalArgumentException for engine types other than EJB, SERVLET
	 * and JMS.
	 */
	public static ObjectName queryEngineObjectName(MBeanServerConnection utility, String serverName, JeusEngineType engineType)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		if (engineType != null) {
			table.put("jeusType", convertToMBeanValue(engineType));
		}
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Lists the web modules of every server visible through the connection, because no server key
	 * is added.
	 */
	public static ObjectName[] queryWebModules(MBeanServerConnection connection) throws IOException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "WebModule");
		return queryObjectNameArrayWithTable(connection, table);
	}

	/**
	 * Uses the same jeusType that convertToMBeanValue produces for SERVLET, so it finds the same
	 * MBean as queryEngineObjectName with that type.
	 */
	public static ObjectName queryWebEngine(MBeanServerConnection connection, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "WebEngine");
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(connection, table);
	}

	/**
	 * Array form of queryJ2EEDeployedObject; managerName is passed through as the server name.
	 */
	public static ObjectName[] queryJ2EEDeployedObjects(MBeanServerConnection connection, String managerName,
			String moduleMBeanType, String moduleName) throws JeusManagementException {
		ArrayList<ObjectName> objectNames = new ArrayList<ObjectName>();
		objectNames.addAll(queryJ2EEDeployedObject(connection, managerName, moduleMBeanType, moduleName));
		return objectNames.toArray(new ObjectName[objectNames.size()]);
	}

	/**
	 * Finds deployed applications and modules. When moduleMBeanType is given it becomes the
	 * j2eeType key. When it is null, j2eeType stays open and a query expression keeps only MBeans
	 * whose J2EEType attribute (an attribute, not the key) is one of five deployable kinds. At
	 * least one argument must be non-null.
	 */
	public static Set<ObjectName> queryJ2EEDeployedObject(MBeanServerConnection connection, String serverName,
			String moduleMBeanType, String moduleName) throws JeusManagementException {
		if (moduleName == null && serverName == null && moduleMBeanType == null) {
			throw new IllegalArgumentException("all parameters are null");
		}

		Hashtable<String, String> table = new Hashtable<String, String>();
		if (moduleName != null) {
			table.put("name", moduleName);
		}

		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}

		QueryExp exp = null;
		if (moduleMBeanType != null) {
			table.put("j2eeType", moduleMBeanType);
		} else {
			// For example, with only moduleName "app1", an EJBModule or WebModule named app1
			// matches, but an MBean named app1 with any other J2EEType value is filtered out on
			// the server.
			exp = Query.in(Query.attr("J2EEType"), new ValueExp[] {
					new StringValueExp("J2EEApplication"), new StringValueExp("EJBModule"),
					new StringValueExp("WebModule"), new StringValueExp("AppClientModule"),
					new StringValueExp("ResourceAdapterModule"), });
		}

		ObjectName queryName = null;
		try {
			queryName = getPatternedObjectName("JEUS", table);
		} catch (MalformedObjectNameException e) {
			throw new JeusManagementException("failed to make the ObjectName", e);
		}

		try {
			return connection.queryNames(queryName, exp);
		} catch (IOException e) {
			throw new JeusManagementException("failed to query : " + queryName, e);
		}
	}

	/**
	 * The order of the puts does not matter, because the pattern is built from the table's
	 * contents.
	 */
	public static ObjectName queryLogService(MBeanServerConnection connection, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "JeusLogService");
		return queryObjectNameWithTable(connection, table);
	}

	/**
	 * Lists all deployed objects under the five-kind filter, since no type is passed, then keeps
	 * those whose j2eeType key is EJBModule. Embedded EJB modules are not dropped here, unlike in
	 * queryJ2EEDeployedApplicationList.
	 */
	public static ObjectName[] queryJ2EEDeployedEJBApplications(MBeanServerConnection utility, String managerName,
			String moduleName) throws JeusManagementException {
		ObjectName[] moduleObjectNames = queryJ2EEDeployedObjects(utility, managerName, null, moduleName);

		List<ObjectName> ejbNameList = new ArrayList<ObjectName>();
		for (ObjectName objectName : moduleObjectNames) {
			String moduleType = objectName.getKeyProperty("j2eeType");
			if (moduleType.equals("EJBModule")) {
				ejbNameList.add(objectName);
			}
		}
		return ejbNameList.toArray(new ObjectName[ejbNameList.size()]);
	}

	public static ObjectName[] queryJ2EEDeployedApplications(MBeanServerConnection utility, String managerName,
			String moduleMBeanType, String moduleName) throws JeusManagementException {
		List<ObjectName> nameList = queryJ2EEDeployedApplicationList(utility, managerName, moduleMBeanType, moduleName);
		return nameList.toArray(new ObjectName[nameList.size()]);
	}

	/**
	 * Keeps only top-level deployments: modules inside an application and EJB modules inside a web
	 * module are skipped. For example, j2eeType=EJBModule,J2EEApplication=ear1 fails the first
	 * test, j2eeType=EJBModule,J2EEApplication=null,WebModule=web1 is caught by isEmbeddedModule,
	 * and j2eeType=WebModule,J2EEApplication=null is kept.
	 */
	public static List<ObjectName> queryJ2EEDeployedApplicationList(MBeanServerConnection utility, String managerName,
			String moduleMBeanType, String moduleName) throws JeusManagementException {
		ObjectName[] moduleObjectNames = queryJ2EEDeployedObjects(utility, managerName, moduleMBeanType, moduleName);

		ArrayList<ObjectName> nameList = new ArrayList<ObjectName>();
		for (ObjectName moduleObjectName : moduleObjectNames) {
			String j2eeApp = moduleObjectName.getKeyProperty("J2EEApplication");
			// A J2EEApplication key whose text is "null" counts as absent, the same rule
			// isNullValue applies.
			if (j2eeApp != null && !j2eeApp.equals("null")) {
				continue;
			} else {
				// J2EEApplication is already known to be absent at this point, so this adds only
				// the EJB-inside-web-module case.
				if (isEmbeddedModule(moduleObjectName)) {
					continue;
				}
				nameList.add(moduleObjectName);
			}
		}
		return nameList;
	}

	/**
	 * Tells whether the module belongs to an application or, as an EJB module, to a web module.
	 * 
	 * @param moduleObjectName ObjectName of the module
	 * @return true if the module is embedded
	 */
	public static boolean isEmbeddedModule(ObjectName moduleObjectName) {
		// A missing key and the literal value "null" both mean the module is not inside an
		// application.
		String j2eeApp = moduleObjectName.getKeyProperty("J2EEApplication");
		if (!isNullValue(j2eeApp))
			return true;

		String j2eeType = moduleObjectName.getKeyProperty("j2eeType");
		String webModule = moduleObjectName.getKeyProperty("WebModule");

		// an EJBModule that has a WebModule key is embedded
		if (j2eeType != null && j2eeType.equals("EJBModule") && !isNullValue(webModule))
			return true;

		return false;
	}

	/**
	 * name and managerName are both optional; with both null, any SecurityService on the
	 * connection fits the pattern.
	 */
	public static ObjectName querySecurityService(MBeanServerConnection utility, String name, String managerName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "SecurityService");
		if (name != null) {
			table.put("name", name);
		}
		if (managerName != null) {
			table.put("JMXManager", managerName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Every key except j2eeType is optional. With few arguments, many JeusService MBeans can fit,
	 * and the inherited queryObjectNameWithTable decides what happens then.
	 */
	public static ObjectName querySecurityDomainService(MBeanServerConnection utility, String name, String domainName,
			String jeusType, String managerName) throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		if (domainName != null) {
			table.put("SecurityDomain", domainName);
		}
		if (name != null) {
			table.put("name", name);
		}
		if (jeusType != null) {
			table.put("jeusType", jeusType);
		}
		if (managerName != null) {
			table.put("JMXManager", managerName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Same as querySecurityDomainService without the SecurityDomain key.
	 */
	public static ObjectName querySecurityDomain(MBeanServerConnection utility, String name, String jeusType, String managerName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		if (name != null) {
			table.put("name", name);
		}
		if (jeusType != null) {
			table.put("jeusType", jeusType);
		}
		if (managerName != null) {
			table.put("JMXManager", managerName);
		}
		return queryObjectNameWithTable(utility, table);
	}

	/**
	 * Builds an ObjectName string, not an ObjectName, with keys in a fixed order: j2eeType,
	 * jeusType and JMXManager, then parentMap's keys in array order, then isTargetable, then the
	 * remaining entries in the map's iteration order, and name last. Missing keys are skipped,
	 * except name. Example: {j2eeType=JVM, JMXManager=s1, name=jvm1, foo=bar} with a null
	 * parentMap gives "JEUS:j2eeType=JVM,JMXManager=s1,foo=bar,name=jvm1".
	 */
	public static String makeObjectNameFromMap(Map prop, String[] parentMap) {
		StringBuffer buffer = new StringBuffer("JEUS").append(":");
		// required only
		addKeyProperty("j2eeType", prop, buffer, true);
		addKeyProperty("jeusType", prop, buffer, true);
		addKeyProperty("JMXManager", prop, buffer, true);

		if (parentMap != null) {
			for (String parentKey : parentMap) {
				addKeyProperty(parentKey, prop, buffer, true);
			}
		}

		addKeyProperty("isTargetable", prop, buffer, true);

		// prop is changed by this call. Each fixed key, parent key and name is removed as it is
		// written, so the loop below sees only the leftover keys and nothing is written twice. If
		// name is absent, StringBuffer appends the text "null", giving name=null.
		String nameValue = (String) prop.remove("name");
		// Leftover entries are written but not removed, so after the call prop holds exactly these
		// entries.
		for (Object o : prop.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			addKeyProperty((String) entry.getKey(), entry.getValue(), buffer, true);
		}

		// name is written last and without a comma, which closes the trailing comma left by every
		// earlier key.
		addKeyProperty("name", nameValue, buffer, false);

		return buffer.toString();
	}

	/**
	 * Writes the key only if it held a non-null value. Because the key is removed first, a key
	 * listed both as a fixed key and in parentMap is written only once.
	 */
	private static void addKeyProperty(String key, Map prop, StringBuffer buffer, boolean addComma) {
		Object obj = prop.remove(key);
		if (obj != null) {
			addKeyProperty(key, obj, buffer, addComma);
		}
	}

	/**
	 * Values are appended through toString without quoting, so they must already be legal
	 * ObjectName values; a comma, colon or equals sign inside a value would break the resulting
	 * string.
	 */
	private static void addKeyProperty(String key, Object obj, StringBuffer buffer, boolean addComma) {
		buffer.append(key).append('=').append(obj);

		if (addComma) {
			buffer.append(',');
		}
	}

	/**
	 * @param dasName : a name of DAS server. If it is not null, only MBeans of the server will be returned.
	 * @param objectName : a filter condition for the result. It should contain detail informations and can use
	 *        wildcards(? or *)
	 * @return List of ObjectNames
	 * @throws JeusManagementException
	 */
	public static List<ObjectName> queryMBeanList(MBeanServerConnection utility, String dasName, String objectName)
			throws JeusManagementException {
		ArrayList<ObjectName> mbeanList = new ArrayList<ObjectName>();
		ObjectName queryName = null;

		// A null or empty filter falls back to "*:*", which matches every MBean in every domain.
		if (objectName != null && objectName.length() > 0) {
			try {
				queryName = new ObjectName(objectName);
			} catch (MalformedObjectNameException e) {
				throw new JeusManagementException("malformed ObjectName exception", e);
			}
		} else {
			try {
				queryName = new ObjectName("*:*");
			} catch (MalformedObjectNameException e) {
				throw new JeusManagementException("failed to make the ObjectName", e);
			}
		}

		try {
			// With a DAS name, the filter is narrowed to that manager's MBeans; without one, it is
			// used as given.
			if (dasName != null) {
				mbeanList.addAll(queryMBeanListByJeusManagerName(utility, dasName, queryName));
			} else {
				mbeanList.addAll(utility.queryNames(queryName, null));
			}
			return mbeanList;
		} catch (JeusManagementException jme) {
			throw jme;
		} catch (IOException e) {
			throw new JeusManagementException("failed to query : " + queryName, e);
		}
	}

	/**
	 * Returns a proxy for a MBean.
	 * 
	 * @param serverNames ObjectNames for servers
	 * @param interfaceClass The class of the proxy to return
	 * @param notificationBroadcaster Specifies whether the returned object implements the NotificationBroadcaster interface.
	 * @return the proxy for the MBean.
	 * @throws MalformedObjectNameException
	 */
	public static <T> T[] getProxy(MBeanServerConnection utility, String[] serverNames, Class<T> interfaceClass,
			boolean notificationBroadcaster) throws MalformedObjectNameException {
		// Array.newInstance creates an array whose runtime component type is interfaceClass, which
		// generic code cannot do with new T[]; that is why the unchecked cast holds. A malformed
		// entry throws partway through, and no proxies are returned.
		T[] proxies = (T[]) Array.newInstance(interfaceClass, serverNames.length);
		for (int i = 0; i < serverNames.length; i++) {
			ObjectName serverName = new ObjectName(serverNames[i]);
			// Creating the proxy does not contact the MBean server, so a wrong or unregistered
			// name only shows up when a proxy method is first called.
			proxies[i] = MBeanServerInvocationHandler.newProxyInstance(utility, serverName, interfaceClass,
					notificationBroadcaster);
		}

		return proxies;
	}

	/**
	 * Returns a proxy for a MBean.
	 * 
	 * @param objectName ObjectName for a server
	 * @param interfaceClass The class of the proxy to return
	 * @param notificationBroadcaster Specifies whether the returned object implements the NotificationBroadcaster interface.
	 * @return the proxy for the MBean.
	 */
	public static <T> T getProxy(MBeanServerConnection utility, ObjectName objectName, Class<T> interfaceClass,
			boolean notificationBroadcaster) {
		return MBeanServerInvocationHandler.newProxyInstance(utility, objectName, interfaceClass, notificationBroadcaster);
	}

	/**
	 * Returns a proxy for a MBean.
	 * 
	 * @param objectNames ObjectNames for servers.
	 * @param interfaceClass The class of the proxy to return
	 * @param notificationBroadcaster Specifies whether the returned object implements the NotificationBroadcaster interface.
	 * @return the proxy for the MBean.
	 */
	public static <T> T[] getProxy(MBeanServerConnection utility, ObjectName[] objectNames, Class<T> interfaceClass,
			boolean notificationBroadcaster) {
		// One proxy per name, in the same order as objectNames; no names are parsed or checked
		// here.
		T[] proxies = (T[]) Array.newInstance(interfaceClass, objectNames.length);
		for (int i = 0; i < objectNames.length; i++) {
			proxies[i] = MBeanServerInvocationHandler.newProxyInstance(utility, objectNames[i], interfaceClass,
					notificationBroadcaster);
		}

		return proxies;
	}

	/**
	 * @param connectionMap connections by server name
	 * @param notificationBroadcaster
	 * @return reference of MBean, null if the server has no connection or the query failed.
	 */
	public static HashMap<String, J2EEServerMBean> getJ2EEServerProxies(Map<String, MBeanServerConnection> connectionMap,
			boolean notificationBroadcaster) {
		// Every key of connectionMap appears in the result, so a missing server and an unreachable
		// one both show up as null values, not as absent keys. Each server is looked up on its own
		// connection, using its map key as the server name.
		HashMap<String, J2EEServerMBean> nameAndProxy = new HashMap<String, J2EEServerMBean>();
		for (String serverName : connectionMap.keySet()) {
			MBeanServerConnection connection = connectionMap.get(serverName);
			if (connection == null) {
				nameAndProxy.put(serverName, null);
			} else {
				try {
					nameAndProxy.put(
							serverName,
							getProxy(connection, queryJ2EEServer(connection, serverName), J2EEServerMBean.class,
									notificationBroadcaster));
				} catch (JeusManagementException e) {
					// Only JeusManagementException is caught here; it is printed and recorded as
					// null so one failing server does not stop the rest of the loop.
					e.printStackTrace();
					nameAndProxy.put(serverName, null);
				}
			}
		}

		return nameAndProxy;
	}

	public static Map<String, ConfigurationManagerAgentServiceMBean> getConfigurationManagerAgentServiceProxies(
			Map<String, MBeanServerConnection> connectionMap, boolean notificationBroadcaster) {
		// Same per-server pattern as getJ2EEServerProxies, for the configuration manager agent
		// service; a null value again means no connection or a failed lookup.
		Map<String, ConfigurationManagerAgentServiceMBean> nameAndProxy = new HashMap<String, ConfigurationManagerAgentServiceMBean>();
		for (String serverName : connectionMap.keySet()) {
			MBeanServerConnection connection = connectionMap.get(serverName);
			if (connection == null) {
				nameAndProxy.put(serverName, null);
			} else {
				try {
					nameAndProxy.put(
							serverName,
							getProxy(connection, queryConfigurationManagerAgentService(connection, serverName),
									ConfigurationManagerAgentServiceMBean.class, notificationBroadcaster));
				} catch (JeusManagementException e) {
					e.printStackTrace();
					nameAndProxy.put(serverName, null);
				}
			}
		}

		return nameAndProxy;
	}

	/**
	 * Parses each string as an ObjectName and keeps its name key. An entry without that key yields
	 * null at that index, and a malformed entry throws and discards the partial result.
	 */
	public static String[] getNameStringArray(String[] serverNames) throws MalformedObjectNameException {
		String[] names = new String[serverNames.length];
		for (int i = 0; i < serverNames.length; i++) {
			names[i] = new ObjectName(serverNames[i]).getKeyProperty("name");
		}

		return names;
	}

	/**
	 * Only EJB, SERVLET and JMS are mapped; any other value, null included, reaches the
	 * IllegalArgumentException.
	 */
	public static String convertToMBeanValue(JeusEngineType type) {
		if (JeusEngineType.EJB == type) {
			return "EJBEngine";
		} else if (JeusEngineType.SERVLET == type) {
			return "WebEngine";
		} else if (JeusEngineType.JMS == type) {
			return "JMSEngine";
		} else {
			throw new IllegalArgumentException("Wrong or unknown engine type : " + type);
		}
	}

	/**
	 * Scopes a pattern to one manager. If the pattern already names a JMXManager, it must equal
	 * dasName, or the call fails instead of returning an empty list. If it names none,
	 * JMXManager=dasName is added. The pattern's own domain is kept, so with "das1" the filter
	 * "JEUS:j2eeType=JVM,*" is queried with JMXManager=das1 added to its keys.
	 */
	private static List<ObjectName> queryMBeanListByJeusManagerName(MBeanServerConnection utility, String dasName,
			ObjectName objectName) throws JeusManagementException {
		if (utility == null) {
			throw new IllegalArgumentException("MBeanServerConnection utility is null");
		}

		if (dasName == null) {
			throw new IllegalArgumentException("server name is null");
		}

		if (objectName == null) {
			throw new IllegalArgumentException("object name is null");
		}

		ArrayList<ObjectName> mbeanList = new ArrayList<ObjectName>();
		Hashtable<String, String> propertyList = objectName.getKeyPropertyList();
		String jmxManagerName = propertyList.get("JMXManager");
		// An empty JMXManager value counts as absent and takes the branch that fills in dasName.
		if (jmxManagerName != null && jmxManagerName.length() > 0) {
			if (dasName.equals(jmxManagerName)) {
				ObjectName queryName = null;
				try {
					queryName = getPatternedObjectName(objectName.getDomain(), propertyList);
				} catch (MalformedObjectNameException e) {
					throw new JeusManagementException("failed to make the ObjectName", e);
				}
				try {
					mbeanList.addAll(utility.queryNames(queryName, null));
				} catch (IOException e) {
					throw new JeusManagementException("failed to query : " + queryName, e);
				}
			} else {
				throw new JeusManagementException("\"" + "JMXManager" + "=" + jmxManagerName + "\"" + " is invalid");
			}
		} else {
			propertyList.put("JMXManager", dasName);
			ObjectName queryName = null;
			try {
				queryName = getPatternedObjectName(objectName.getDomain(), propertyList);
			} catch (MalformedObjectNameException e) {
				throw new JeusManagementException("failed to make the ObjectName", e);
			}
			try {
				mbeanList.addAll(utility.queryNames(queryName, null));
			} catch (IOException e) {
				throw new JeusManagementException("failed to query : " + queryName, e);
			}
		}
		return mbeanList;
	}

	/**
	 * Shorthand with no attribute filter.
	 */
	public static ObjectName[] queryObjectNameArrayWithTable(MBeanServerConnection utility, Hashtable table)
			throws JeusManagementException {
		return queryObjectNameArrayWithTable(utility, table, null);
	}

	/**
	 * A null exp matches every MBean whose name matches the table.
	 */
	private static ObjectName[] queryObjectNameArrayWithTable(MBeanServerConnection utility, Hashtable table, QueryExp exp)
			throws JeusManagementException {
		ObjectName queryName = null;
		try {
			queryName = getPatternedObjectName("JEUS", table);
		} catch (MalformedObjectNameException e) {
			throw new JeusManagementException("failed to make the ObjectName", e);
		}

		Set<ObjectName> names;
		try {
			names = utility.queryNames(queryName, exp);
		} catch (IOException e) {
			throw new JeusManagementException("failed to query : " + queryName, e);
		}
		// Empty array when nothing matches.
		return names.toArray(new ObjectName[names.size()]);
	}

	/**
	 * J2EEServer takes precedence over JMXManager. For example, a name built by
	 * makeJ2EEServerObjectName has no J2EEServer key, so its server comes from JMXManager; a name
	 * with neither key throws.
	 */
	public static String getServerNameFromObjectName(ObjectName mbeanName) throws IllegalArgumentException {
		if (mbeanName.getKeyProperty("J2EEServer") != null) {
			return mbeanName.getKeyProperty("J2EEServer");
		} else if (mbeanName.getKeyProperty("JMXManager") != null) {
			return mbeanName.getKeyProperty("JMXManager");
		}
		throw new IllegalArgumentException("The object name [" + mbeanName + "] is not proper for the server");
	}

	/**
	 * Builds a concrete name, not a pattern, with isTargetable=true. serverName must be non-null,
	 * because Hashtable rejects null values with NullPointerException, and it must be a legal
	 * ObjectName value.
	 */
	public static ObjectName makeJ2EEServerObjectName(String serverName) throws MalformedObjectNameException {
		Hashtable<String, String> props = new Hashtable<String, String>();
		props.put("j2eeType", "J2EEServer");
		props.put("JMXManager", serverName);
		props.put("isTargetable", "true");
		props.put("name", serverName);
		return new ObjectName("JEUS", props);
	}

	/**
	 * The literal text "null" counts as missing, as makeObjectNameFromMap writes name=null when no
	 * name is given.
	 */
	public static boolean isNullValue(String value) {
		if (value == null || value.equals("null"))
			return true;
		return false;
	}

	/**
	 * Matched by its two type keys alone, with the jeusType text used exactly as written.
	 */
	public static ObjectName queryDomainJDBCResourceService(MBeanServerConnection mBeanServerConnection)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JeusService");
		table.put("jeusType", "DomainJDBCResourceServiceMBean");
		return queryObjectNameWithTable(mBeanServerConnection, table);
	}

	/**
	 * Single JDBC resource of a server; a null serverName drops both server keys.
	 */
	public static ObjectName queryJDBCResourceInternal(MBeanServerConnection mBeanServerConnection, String serverName)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JDBCResource");
		if (serverName != null) {
			table.put("J2EEServer", serverName);
			table.put("JMXManager", serverName);
		}

		return queryObjectNameWithTable(mBeanServerConnection, table);
	}

	/**
	 * Like queryJCAConnectionFactory: the pool is matched by the name key and the server only by
	 * JMXManager.
	 */
	public static ObjectName queryJDBCConnectionInfo(MBeanServerConnection utility, String serverName, String poolId)
			throws JeusManagementException {
		Hashtable<String, String> table = new Hashtable<String, String>();
		table.put("j2eeType", "JDBCConnectionInfo");
		if (poolId != null) {
			table.put("name", poolId);
		}
		if (serverName != null) {
			table.put("JMXManager", serverName);
		}
		return queryObjectNameWithTable(utility, table);
	}

}
